/*
 * Holds the shared path and scope constants for the WebSocket module, and decodes the part of a
 * request path that follows /baas-realtime/.
 */
package oracle.dbtools.websocket;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class WSStaticUtils {

    public static final String WS_CHECK_SERVLET = "/_/baas-realtime/";
    public static final String WS_ALLOWED_SCOPE = "baas-snapshot";
    public static final String SOCKET_PREFIX = "/baas-realtime/";

    /**
     * Decodes the string as UTF-8 form data, so a + becomes a space. When decoding throws, for
     * example on a malformed % escape, the input is returned unchanged.
     */
    public static String URLDecoder(String relPath) {
        if (relPath == null) {
            return null;
        }
        try {
            return URLDecoder.decode(relPath, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return relPath;
        }
    }

    /**
     * Example: /a/baas-realtime/b%20c gives index 2 and segment b%20c, which decodes to b c, so
     * the result is /a/b c; a path without the prefix yields null.
     */
    public static String extractAndDecodePathSegment(String relPath) {
        if (relPath == null) {
            return null;
        }
        int index = relPath.indexOf(SOCKET_PREFIX);
        if (index == -1) {
            return null;
        }
        // Extract the portion after "/baas-realtime/"
        String pathSegment = relPath.substring(index + SOCKET_PREFIX.length());
        // Decode the extracted path segment
        String decodedPath = URLDecoder(pathSegment);
        // Reconstruct relPath with the decoded part
        return relPath.substring(0, index) + "/" + decodedPath;
    }

}
