package oracle.dbtools.url.mapping;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * The requests a pool serves: those to a host, those below a base path (of the path after the
 * context path), or both; with neither, every request.
 */
public final class RequestMapper {
    private final String host;
    private final String basePath;

    RequestMapper(String host, String basePath) {
        this.host = host;
        this.basePath = basePath;
    }

    public boolean matches(HttpServletRequest request) {
        // The host is compared ignoring case. The Builder also stores it lowercased.
        if (host != null && !host.equalsIgnoreCase(request.getServerName())) {
            return false;
        }
        if (basePath == null) {
            return true;
        }
        String uri = request.getRequestURI();
        String contextPath = request.getContextPath() == null ? "" : request.getContextPath();
        // Uses the raw request URI. When the URI does not start with the context path, the whole
        // URI is compared.
        String path = uri.startsWith(contextPath) ? uri.substring(contextPath.length()) : uri;
        // Matches only at a segment boundary: "/hr" matches "/hr" and "/hr/x" but not "/hrx".
        return path.equals(basePath) || path.startsWith(basePath + "/");
    }

    /**
     * @return the request as seen below the base path, which joins the context path, so that its
     *         path after the context path starts after the base path; the request itself when there
     *         is no base path
     */
    public HttpServletRequest below(HttpServletRequest request) {
        String path = request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo());
        // The base path is compared ignoring case here. An empty base path leaves the request as
        // it is.
        if (basePath == null || basePath.isEmpty() || !path.regionMatches(true, 0, basePath, 0, basePath.length())) {
            return request;
        }
        // Taken from the raw URI, so the new context path keeps the client's spelling. For
        // example, context "/ords", base "/hr" and URI "/ords/hr/x" give context "/ords/hr" and
        // path info "/x".
        String contextPath = request.getRequestURI().substring(0, request.getContextPath().length() + basePath.length());
        String pathInfo = path.substring(basePath.length());
        return new HttpServletRequestWrapper(request) {
            @Override
            public String getContextPath() {
                return contextPath;
            }

            @Override
            public String getServletPath() {
                return "";
            }

            @Override
            public String getPathInfo() {
                // An empty remainder becomes null, the value servlets give when there is no extra
                // path.
                return pathInfo.isEmpty() ? null : pathInfo;
            }
        };
    }

    public Builder modify() {
        return new Builder(host, basePath);
    }

    @Override
    public boolean equals(Object obj) {
        // Two mappers are equal when both host and base path are equal, so they can serve as map
        // keys.
        return obj instanceof RequestMapper other && Objects.equals(host, other.host)
                && Objects.equals(basePath, other.basePath);
    }

    @Override
    public int hashCode() {
        return Objects.hash(host, basePath);
    }

    @Override
    public String toString() {
        return (host == null ? "" : "//" + host) + (basePath == null ? "/*" : basePath);
    }

    public static final class Builder {
        private String host;
        private final String basePath;

        /**
         * The base path is fixed; the builder only changes the host.
         */
        private Builder(String host, String basePath) {
            this.host = host;
            this.basePath = basePath;
        }

        public Builder host(String host) {
            this.host = host == null ? null : host.toLowerCase();
            return this;
        }

        public RequestMapper build() {
            return new RequestMapper(host, basePath);
        }
    }
}
