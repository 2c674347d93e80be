package oracle.dbtools.plugin.api.pagination;

/**
 * How the rows of a collection are split into pages.
 */
public enum PaginationStrategy {
    /** All rows at once */
    NOT_PAGINATED,
    /** Pages chosen by the request's offset and limit parameters */
    ITEM_OFFSET
}
