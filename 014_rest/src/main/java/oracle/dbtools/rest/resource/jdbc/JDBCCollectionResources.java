package oracle.dbtools.rest.resource.jdbc;

/**
 * Makes the writers of result sets as JSON.
 */
public interface JDBCCollectionResources {
    /**
     * Starts a builder for a collection writer; item() starts one for a single row.
     */
    JDBCCollectionResource.Builder collection();

    JDBCItemResource.Builder item();
}
