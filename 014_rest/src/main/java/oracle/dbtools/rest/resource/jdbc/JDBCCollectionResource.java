package oracle.dbtools.rest.resource.jdbc;

import java.io.IOException;
import java.sql.ResultSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.pagination.PaginationState;

/**
 * Writes the rows of a result set as a JSON collection: {"items":[...],"hasMore":...,"limit":...,
 * "offset":...,"count":...,"links":[...]}.
 */
public interface JDBCCollectionResource {
    /**
     * The overload without a state; which page it writes is left to the implementation.
     */
    void generate(HttpServletRequest request, HttpServletResponse response, ResultSet results) throws IOException;

    /**
     * @param state the page the result set starts at
     */
    void generate(HttpServletRequest request, HttpServletResponse response, ResultSet results, PaginationState state)
            throws IOException;

    Builder modify();

    /**
     * @return the page of the request, by this resource's page size
     */
    PaginationState startPagination(HttpServletRequest request);

    /**
     * Each setting is collected here, and build() makes the writer.
     */
    interface Builder {
        JDBCCollectionResource build();

        /** The URL of the collection's description */
        Builder describedBy(String describedBy);

        Builder editable(boolean editable);

        Builder hasMetadata(boolean hasMetadata);

        Builder ignoreFields(Iterable<String> fields);

        Builder ignoreFields(String... fields);

        Builder includeKeyFields(boolean includeKeyFields);

        /**
         * Rows for which ignore returns true are left out of "items".
         */
        Builder itemFilter(ItemFilter itemFilter);

        Builder keyFields(Iterable<String> fields);

        Builder keyFields(String... fields);

        /**
         * The page size startPagination uses to work out the request's page.
         */
        Builder pageSize(long pageSize);

        Builder parent(String path);

        Builder resourceBundle(String resourceBundle);

        Builder includeLinks(boolean includeLinks);

        Builder createHyperLinks(boolean createHyperLinks);

        Builder includeResultSetMetadata(boolean includeResultSetMetadata);

        Builder mapItemToRootObject(boolean mapItemToRootObject);

        Builder numberAsString(boolean numberAsString);
    }
}
