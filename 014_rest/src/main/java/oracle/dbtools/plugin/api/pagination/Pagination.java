package oracle.dbtools.plugin.api.pagination;

import javax.servlet.http.HttpServletRequest;

/**
 * Starts the paging of a request's collection.
 */
public interface Pagination {
    /**
     * @return the page the request asks for
     * @throws oracle.dbtools.http.errors.BadRequestException when its offset or limit is not valid
     */
    PaginationState startPagination(HttpServletRequest request, PaginationMetadata metadata);
}
