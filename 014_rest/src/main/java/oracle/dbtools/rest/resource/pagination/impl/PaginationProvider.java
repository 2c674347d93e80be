/*
 * Turns a request's offset and limit parameters into a page of rows for resources whose metadata
 * asks for item-offset paging. startPagination checks both parameters, caps the limit at the
 * maxRows setting and hands the result to OffsetPage. OffsetPage asks for one row beyond the page
 * so that showItem can tell whether another page follows. It also builds next, previous and first
 * links that keep the request's other query parameters.
 */
package oracle.dbtools.rest.resource.pagination.impl;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.pagination.Pagination;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationState;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.rest.RESTfulServicesMessages;
import oracle.dbtools.rest.resource.pagination.PaginationSettings;

/**
 * Pages by the request's parameters offset (default 0) and limit (default the resource's page
 * size, at most the setting pagination.maxRows).
 */
@Provides(Pagination.class)
@ApplicationScoped
public class PaginationProvider implements Pagination {
    private final PaginationSettings settings;

    @Inject
    PaginationProvider(PaginationSettings settings) {
        this.settings = settings;
    }

    @Override
    public PaginationState startPagination(HttpServletRequest request, PaginationMetadata metadata) {
        // A resource with no metadata, another strategy or a limit of zero or less is not paged at
        // all.
        if (metadata == null || metadata.strategy() != PaginationStrategy.ITEM_OFFSET || metadata.limit() <= 0) {
            return PaginationState.NOT_PAGINATED;
        }
        long offset = number(request, "offset", 0, 0);
        // A given limit must be at least 1 and is then capped. With maxRows at 10000, limit=50000
        // gives 10000. With no limit, the resource's page size (for example 25) is used, also
        // capped.
        long pageSize = Math.min(number(request, "limit", metadata.limit(), 1), settings.maxRows());
        return new OffsetPage(request, offset, pageSize);
    }

    /**
     * Returns the default when the parameter is absent and strips surrounding whitespace. A
     * non-number, or a value below least such as offset=-1 or limit=0, raises a bad request that
     * names the parameter.
     */
    private static long number(HttpServletRequest request, String name, long defaultValue, long least) {
        String text = request.getParameter(name);
        if (text == null) {
            return defaultValue;
        }
        try {
            long value = Long.parseLong(text.strip());
            if (value >= least) {
                return value;
            }
        } catch (NumberFormatException e) {
            // reported below
        }
        throw new BadRequestException(
                new Reason[] {Reason.reason(name, RESTfulServicesMessages.from("INVALID_PAGINATION", name, least))});
    }

    /** A page of the rows from an offset, with links that keep the request's other parameters */
    private static final class OffsetPage implements PaginationState {
        private final String url;
        private final List<String> parameters = new ArrayList<>();
        private final boolean limitGiven;
        private final long offset;
        private final long pageSize;
        private boolean more;

        /**
         * Keeps each non-empty query parameter other than offset and limit, still URL-encoded, so
         * the links repeat filters such as q. It records whether limit was given so that the links
         * repeat it only in that case.
         */
        OffsetPage(HttpServletRequest request, long offset, long pageSize) {
            this.url = request.getRequestURL().toString();
            this.limitGiven = request.getParameter("limit") != null;
            this.offset = offset;
            this.pageSize = pageSize;
            String query = request.getQueryString();
            for (String parameter : query == null ? new String[0] : query.split("&")) {
                if (!parameter.isEmpty() && !parameter.startsWith("offset=") && !parameter.startsWith("limit=")) {
                    parameters.add(parameter);
                }
            }
        }

        @Override
        public long offset() {
            return offset;
        }

        @Override
        public long limit() {
            // Asks for one row more than the page holds, so that the extra row shows a next page
            // exists.
            return pageSize + 1;
        }

        @Override
        public boolean finished() {
            return more;
        }

        @Override
        public boolean showItem(long position) {
            // Positions are compared with offset + pageSize, and the flag stays set once reached.
            // With offset 0 and pageSize 25, positions 0 to 24 are shown, while position 25 sets
            // more and is hidden.
            more |= position >= offset + pageSize;
            return !more;
        }

        @Override
        public String next() {
            return more ? link(offset + pageSize) : null;
        }

        @Override
        public String previous() {
            // The target offset is clamped at zero: offset 10 with pageSize 25 links to offset 0.
            // There is no previous link on a page that starts at offset 0.
            return offset > 0 ? link(Math.max(0, offset - pageSize)) : null;
        }

        @Override
        public String first() {
            return link(0);
        }

        private String link(long at) {
            List<String> query = new ArrayList<>(parameters);
            query.add("offset=" + at);
            if (limitGiven) {
                query.add("limit=" + pageSize);
            }
            // getRequestURL carries no query string, so every link is the bare URL plus the kept
            // parameters, then offset and, if given, limit.
            return url + "?" + String.join("&", query);
        }
    }
}
