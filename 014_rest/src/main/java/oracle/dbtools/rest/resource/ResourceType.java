package oracle.dbtools.rest.resource;

/**
 * What a resource's query gives: a collection of rows, or one row.
 */
public enum ResourceType {
    /**
     * COLLECTION is passed by the generators answering a page of rows, ITEM by those answering one
     * row.
     */
    COLLECTION, ITEM
}
