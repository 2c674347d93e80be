package oracle.dbtools.rest.resource.modules;

/**
 * The source of a resource handler.
 */
public interface ResourceHandlerContent {

    enum ContentKind {
        /** A SQL query */
        SQL,
        /** An XML script */
        XML
    }

    ContentKind contentKind();

    String source();

    /**
     * @return the content of a handler whose source is the query
     */
    static ResourceHandlerContent sql(String query) {
        // A local record, so only this factory makes one; two contents are equal when kind and
        // source are.
        record Content(ContentKind contentKind, String source) implements ResourceHandlerContent {
        }
        return new Content(ContentKind.SQL, query);
    }
}
