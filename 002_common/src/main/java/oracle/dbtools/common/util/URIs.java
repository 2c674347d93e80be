package oracle.dbtools.common.util;

import java.net.URI;

public final class URIs {

    private URIs() {
    }

    /**
     * @throws IllegalArgumentException when the text is not a URI
     */
    public static URI create(String uri) {
        // Null throws NullPointerException; spaces and other illegal characters must be
        // percent-encoded.
        return URI.create(uri);
    }
}
