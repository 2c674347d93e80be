package oracle.dbtools.http.versioning;

import java.util.Comparator;

/**
 * An enumeration for different API version lifecycle states.
 */
public enum APIVersionLifecycle {

    /**
     * State indicating the API is still being maintained.
     */
    ACTIVE(2),

    /**
     * State indicating the API is deprecated.
     */
    DEPRECATED(1);
    /**
     * Rank used by the comparator instead of declaration order: ACTIVE (2) ranks above DEPRECATED
     * (1), so an ascending sort puts DEPRECATED first.
     */
    private final int ordering;
    private static final Comparator<APIVersionLifecycle> COMPARATOR = new APIVersionLifecycleComparator();

    private APIVersionLifecycle(final int ordering) {
        this.ordering = ordering;
    }

    public static Comparator<APIVersionLifecycle> comparator() {
        return COMPARATOR;
    }

    private static class APIVersionLifecycleComparator implements Comparator<APIVersionLifecycle> {

        @Override
        public int compare(final APIVersionLifecycle expected, final APIVersionLifecycle actual) {
            // The ranks are small, so the subtraction cannot overflow. For example, ACTIVE against
            // DEPRECATED gives 2 - 1 = 1.
            return expected.ordering - actual.ordering;
        }
    }
}
