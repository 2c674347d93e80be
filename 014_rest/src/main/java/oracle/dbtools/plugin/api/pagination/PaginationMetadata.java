package oracle.dbtools.plugin.api.pagination;

/**
 * How a resource's rows are paged.
 */
public interface PaginationMetadata {
    /** The rows of a page when the request asks for no other number; 0 or less for no paging */
    long limit();

    /**
     * ITEM_OFFSET pages by the request's offset and limit; NOT_PAGINATED returns every row.
     */
    PaginationStrategy strategy();
}
