package oracle.dbtools.plugin.api.pagination;

/**
 * The page of a collection being written: which rows it shows and the links to the other pages.
 */
public interface PaginationState {
    /** All rows, no paging, no links */
    PaginationState NOT_PAGINATED = new PaginationState() {
        @Override
        public long offset() {
            return 0;
        }

        @Override
        public long limit() {
            // 0 follows limit()'s rule for unpaged: fetch every row.
            return 0;
        }

        @Override
        public boolean finished() {
            // Never finished, since no row lies past an unpaged collection.
            return false;
        }

        @Override
        public boolean showItem(long position) {
            // Every row is shown, at any position.
            return true;
        }

        @Override
        public String next() {
            // Unpaged output has no links at all, so first() below is also null, unlike the paged
            // case.
            return null;
        }

        @Override
        public String previous() {
            return null;
        }

        @Override
        public String first() {
            return null;
        }
    };

    /** The position of the page's first row */
    long offset();

    /** The rows fetched for the page: its size and one more, to know whether more follow; 0 unpaged */
    long limit();

    /** Whether a row after the page was seen */
    boolean finished();

    /** Whether the row at the position is on the page; a row after it marks the page finished */
    boolean showItem(long position);

    /** The link to the next page, null when no row follows */
    String next();

    /** The link to the previous page, null on the first */
    String previous();

    /** The link to the first page */
    String first();
}
