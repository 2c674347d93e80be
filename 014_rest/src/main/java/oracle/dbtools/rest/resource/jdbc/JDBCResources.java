package oracle.dbtools.rest.resource.jdbc;

import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.vectors.VectorSearchParameters;

/**
 * Prepares the statements of resources on the request's connection.
 */
public interface JDBCResources {
    /**
     * @return the resource's statement: the one generated for it, else its handler's query with the
     *         values of the request; a query of a paged resource fetches the page the request asks
     *         for and one row more
     */
    BindableQuery query(ResourceGeneratorMetadata metadata, HttpServletRequest request) throws SQLException;

    /**
     * @return the vector search statement generated for the resource, unpaged
     */
    BindableQuery query(ResourceGeneratorMetadata metadata, VectorSearchParameters parameters) throws SQLException;
}
