/*
 * Pairs each response kind with its media type string, which mediaType returns.
 */
package oracle.dbtools.common.mime;

/**
 * Media types of responses.
 */
public enum ContentTypes {
    JSON("application/json");

    private final String mediaType;

    ContentTypes(String mediaType) {
        this.mediaType = mediaType;
    }

    public String mediaType() {
        return mediaType;
    }
}
