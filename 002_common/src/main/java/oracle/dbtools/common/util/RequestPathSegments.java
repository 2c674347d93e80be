package oracle.dbtools.common.util;

import java.net.URI;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

public abstract class RequestPathSegments {
	
    /**
     * Static helpers only. The private constructor together with abstract prevents both
     * instantiation and subclassing.
     */
    private RequestPathSegments() { }
    
    // main entry point for doing the first segment processing
	public static String firstSegment(ServletRequest request) {
		if (request instanceof HttpServletRequest) {
			HttpServletRequest httpRequest = (HttpServletRequest) request;
			String path = httpRequest.getPathInfo();
			return firstSegment(path);
		}
		// Non-HTTP requests have no path info, so they have no segment.
		return null;
	}

    public static String firstSegment(String path) {
        if (path == null || path.isEmpty()) {
            return null;
        }

        // The search starts at index 1 to skip the leading slash, so the path is expected to begin
        // with '/'. "/hr/employees" gives "hr". "/hr" has no second slash and gives null.
        int firstSlash = path.indexOf('/', 1);
        if (firstSlash < 0) {
            return null;
        }
        String segment = path.substring(1, firstSlash);
        // "//x" yields an empty segment, which is reported as null.
        return segment.isEmpty() ? null : segment;
    }
    
    /**
     * This returns a segment that immediately follows the context path, 
     * For the uri http://localhost:8080/ords/hr/employees and 
     * the context path of /ords the result would be "hr"
     * 
     * @param uri - full uri/url from the client
     * @param contextPath - context path for this servlet
     * @return first segment after context or null
     */
    public static String firstSegmentAfterContextPath(URI uri, String contextPath) {
        if (uri == null || contextPath == null) {
            return null;
        }

        // context path description from ServletRequest javadocs:
        // the portion of the request URI that indicates the context of the request.
        // The context path always comes first in a request URI.
        // The path starts with a "/" character but does not end with a "/" character. 
        String normalizedContextPath = contextPath;
        // "ords/" becomes "/ords". A bare "/" is kept rather than trimmed to an empty string.
        if (!normalizedContextPath.startsWith("/")) {
            normalizedContextPath = "/" + normalizedContextPath;
        }
        if (normalizedContextPath.endsWith("/")) {
            if (normalizedContextPath.length() > 1) {
                normalizedContextPath = normalizedContextPath.substring(0, normalizedContextPath.length() - 1);
            }
        }
        // process the uri to find first segment (alias) after the context path
        String path = uri.getPath();
        if (path == null || path.isEmpty()) {
            return null;
        }
    	if (!path.startsWith(normalizedContextPath)) {
    		return null;
    	}
    	String remaining = path.substring(normalizedContextPath.length());
    	if (remaining.startsWith("/")) {
    	    remaining = remaining.substring(1);
    	}
    	if (remaining.isEmpty()) {
            // Unlike firstSegment, this returns "" rather than null when the path ends at the
            // context path, e.g. "/ords" or "/ords/".
            return "";  // nothing to do, no segment
    	}
    	// consume until next / or end
    	int slashIndex = remaining.indexOf('/');
    	if (slashIndex > 0) {
    		// there is more after the first segment
    		return remaining.substring(0, slashIndex);     
    	}
    	return remaining;
    }

    /**
     * path must not be null. ("/hr/employees", "sales") gives "/sales/employees". A path with a
     * single segment such as "/hr" is returned unchanged.
     */
    public static String replaceFirstSegment(String path, String segment) {
        if (path.isEmpty()) {
            return path;
        }

        int firstSlash = path.indexOf('/', 1);
        if (firstSlash < 0) {
            return path;
        }

        return String.format("/%s%s", segment, path.substring(firstSlash));
    }
}
