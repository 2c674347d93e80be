package oracle.dbtools.http.servlet;

import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.http.HttpServletRequest;

/**
 * A request's URI split into the URI of its context path and the path below it.
 */
public final class UriRequest {
    private final URI contextPathURI;
    private final String pathInfo;

    private UriRequest(URI contextPathURI, String pathInfo) {
        this.contextPathURI = contextPathURI;
        this.pathInfo = pathInfo;
    }

    public static UriRequest uriRequest(HttpServletRequest request) {
        return uriRequest(URI.create(request.getRequestURL().toString()), request.getContextPath());
    }

    /**
     * @param contextPath the context path, "" for the root
     */
    public static UriRequest uriRequest(URI uri, String contextPath) {
        String context = contextPath == null ? "" : contextPath;
        String path = uri.getPath() == null ? "" : uri.getPath();
        try {
            URI base = new URI(uri.getScheme(), uri.getAuthority(), context, null, null);
            return new UriRequest(base, path.startsWith(context) ? path.substring(context.length()) : null);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The URI of the context path, e.g. http://host:8080/ords */
    public URI getContextPathURI() {
        return contextPathURI;
    }

    /** The path below the context path, e.g. /hr/items/; null when the URI is not below it */
    public String getPathInfo() {
        return pathInfo;
    }
}
