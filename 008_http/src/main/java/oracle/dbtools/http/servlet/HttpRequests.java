package oracle.dbtools.http.servlet;

import java.net.URI;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Makes requests and responses for the program to dispatch itself.
 */
@Provides
@ApplicationScoped
public class HttpRequests {
    /**
     * @param base        the URI of the context path
     * @param path        the path below it
     * @param headerPairs header names and values, one after the other
     * @return a GET request without a body
     */
    public HttpServletRequest get(URI base, String path, String[] headerPairs) {
        return new SyntheticRequest("GET", base, path, StreamCopy.emptyStream(), headerPairs);
    }

    /**
     * @return an empty response, kept in memory, for the request
     */
    public SyntheticHttpResponse response(HttpServletRequest request) {
        return new SyntheticHttpResponse();
    }
}
