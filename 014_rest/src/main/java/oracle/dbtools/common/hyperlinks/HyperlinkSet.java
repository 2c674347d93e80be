package oracle.dbtools.common.hyperlinks;

/**
 * Links of a resource, in the order they were added.
 */
public interface HyperlinkSet extends Iterable<HyperlinkSet.Link> {

    /**
     * One link: its relation and its target.
     */
    record Link(String rel, String href) {
    }

    interface Builder {
        /**
         * Returns the builder, so adds can be chained.
         */
        Builder add(String rel, String href);

        HyperlinkSet build();
    }
}
