/*
 * Builds an HttpServletRequest from a method, a base URI, a path, a body and header pairs, so the
 * program can dispatch a request of its own through servlet code. The base URI supplies the
 * scheme, host, port and context path, and the path becomes both the path info and the tail of the
 * request URI. Headers and attributes live in maps held by the instance. Every request method not
 * overridden here passes through the wrapper to a proxy from empty, which answers a default value.
 */
package oracle.dbtools.http.servlet;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * A request made by the program itself, to dispatch it as if a client had sent it. Methods not
 * written here answer null, 0, false or nothing.
 */
public class SyntheticRequest extends HttpServletRequestWrapper {
    private final String method;
    private final URI basePath;
    private final String pathInfo;
    private final InputStream body;
    /**
     * Keys are case-insensitive, so "Accept" and "accept" share one list of values in arrival
     * order, kept under the spelling that came first.
     */
    private final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, Object> attributes = new HashMap<>();

    /**
     * @param basePath the URI of the context path, e.g. http://host:8080/ords
     * @param pathInfo the path below it, e.g. /hr/items/
     * @param headers  header names and values, one after the other
     */
    public SyntheticRequest(String method, URI basePath, String pathInfo, InputStream body, String[] headers) {
        // The wrapper needs a request to delegate to; the proxy answers every method this class
        // leaves out.
        super(empty(HttpServletRequest.class));
        this.method = method;
        this.basePath = basePath;
        this.pathInfo = pathInfo;
        this.body = body;
        // Walks the array in pairs; with an odd length the last name has no value and is dropped,
        // e.g. {"A","1","B"} gives only A=[1].
        for (int i = 0; i + 1 < headers.length; i += 2) {
            this.headers.computeIfAbsent(headers[i], k -> new ArrayList<>()).add(headers[i + 1]);
        }
    }

    /**
     * @return an instance of the interface whose methods do nothing and answer null, 0, false or an
     *         empty enumeration, map or collection
     */
    static <T> T empty(Class<T> type) {
        // Each call is answered by its return type alone, whatever the method or arguments; any
        // type not listed below, String and Object included, gets null.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, m, args) -> {
            Class<?> r = m.getReturnType();
            if (r == boolean.class) {
                return false;
            } else if (r == int.class) {
                return 0;
            } else if (r == long.class) {
                return 0L;
            } else if (r == Enumeration.class) {
                return Collections.emptyEnumeration();
            } else if (r == Map.class) {
                return Map.of();
            } else if (r == Collection.class) {
                return List.of();
            }
            return null;
        }));
    }

    @Override
    public String getMethod() {
        return method;
    }

    @Override
    public String getProtocol() {
        return "HTTP/1.1";
    }

    @Override
    public String getScheme() {
        return basePath.getScheme();
    }

    /**
     * Decided by the base URI's scheme alone, in any case, so an "HTTPS" scheme also counts as
     * secure.
     */
    @Override
    public boolean isSecure() {
        return "https".equalsIgnoreCase(basePath.getScheme());
    }

    @Override
    public String getServerName() {
        return basePath.getHost();
    }

    @Override
    public int getServerPort() {
        return basePath.getPort() != -1 ? basePath.getPort() : isSecure() ? 443 : 80;
    }

    @Override
    public String getContextPath() {
        return basePath.getRawPath() == null ? "" : basePath.getRawPath();
    }

    /**
     * An empty servlet path leaves everything below the context path to getPathInfo, so the
     * context path plus the path info make the request URI.
     */
    @Override
    public String getServletPath() {
        return "";
    }

    @Override
    public String getPathInfo() {
        return pathInfo;
    }

    @Override
    public String getRequestURI() {
        return getContextPath() + pathInfo;
    }

    @Override
    public StringBuffer getRequestURL() {
        return new StringBuffer(basePath.getScheme() + "://" + basePath.getRawAuthority() + getRequestURI());
    }

    @Override
    public String getHeader(String name) {
        List<String> values = headers.get(name);
        // Returns only the first value of a repeated header; getHeaders returns them all.
        return values == null ? null : values.get(0);
    }

    @Override
    public Enumeration<String> getHeaders(String name) {
        return Collections.enumeration(headers.getOrDefault(name, List.of()));
    }

    @Override
    public Enumeration<String> getHeaderNames() {
        return Collections.enumeration(headers.keySet());
    }

    @Override
    public String getContentType() {
        return getHeader("Content-Type");
    }

    /**
     * Each call wraps the same body stream, so reads continue where earlier reads stopped, and
     * read passes on the body's -1 at its end.
     */
    @Override
    public ServletInputStream getInputStream() {
        return new ServletInputStream() {
            @Override
            public int read() throws java.io.IOException {
                return body.read();
            }

            @Override
            public boolean isFinished() {
                return false;
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setReadListener(ReadListener listener) {
                throw new UnsupportedOperationException();
            }
        };
    }

    @Override
    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    @Override
    public Enumeration<String> getAttributeNames() {
        return Collections.enumeration(attributes.keySet());
    }

    /**
     * Attributes start empty and are kept in this instance, not in the wrapped proxy.
     */
    @Override
    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    @Override
    public void removeAttribute(String name) {
        attributes.remove(name);
    }
}
