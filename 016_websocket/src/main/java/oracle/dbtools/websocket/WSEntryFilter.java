/*
 * Guards WebSocket upgrade requests by checking the authToken query parameter before the filter
 * chain continues. For each request it builds a synthetic GET that carries the token as a Bearer
 * header, runs it in-process through the application's request dispatcher, and inspects the
 * synthetic response. A non-200 result is copied to the client and the chain stops. A 200 body is
 * parsed as JSON, and its sub value becomes the request's remote user and principal. init() must
 * run before doFilter, because it fills the shared app, log and requests fields.
 */
package oracle.dbtools.websocket;

import jakarta.json.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.security.Principal;
import java.util.Enumeration;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpFilter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.entrypoint.WebApplicationRequestDispatcher;
import oracle.dbtools.entrypoint.WebApplicationRequestEntryPoint;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.servlet.SyntheticHttpResponse;
import oracle.dbtools.plugin.api.logging.Log;

public class WSEntryFilter extends HttpFilter {

    private ApplicationContext app;
    private Log log;
    private HttpRequests requests;

    private static final String CONFIGURATOR_PATH = "/baas-realtime/";
    private static final String SERVLET_PATH = "/_/baas-realtime/";

    public void init() {
        app = (ApplicationContext) getServletContext().getAttribute(ApplicationContext.APPLICATION_CONTEXT);
        log = app.services().acquire(Log.class);
        requests = app.services().acquire(HttpRequests.class);
    }

    @Override
    public void doFilter(
        HttpServletRequest req, HttpServletResponse resp, FilterChain chain
    ) throws ServletException, IOException {
        ServletConfig servletConfig = new SyntheticServletConfig(getFilterConfig());
        HttpServletRequest mockReq = this.createHttpRequest(req);
        SyntheticHttpResponse mockResp = requests.response(mockReq);
        WebApplicationRequestDispatcher dispatcher = app
            .services()
            .acquire(WebApplicationRequestDispatcher.class);
        dispatcher.service(servletConfig, mockReq, mockResp);
        // Any status other than 200, including redirects, is passed through with its body, and the
        // upgrade does not continue down the chain.
        if (mockResp.getStatus() != HttpServletResponse.SC_OK) {
            resp.setStatus(mockResp.getStatus());
            StreamCopy.drain(mockResp.getBodyStream(), resp.getOutputStream());
            return;
        }
        log.finest("hello wsfilter");
        // A 200 body must be a JSON object with a string sub, because getString throws when that
        // member is missing.
        JsonObject authObject = BAAS.Request.readBody(mockResp.getBodyStream());
        chain.doFilter(new AuthenticatedRequestWrapper(req, authObject.getString("sub")), resp);
    }

    private HttpServletRequest createHttpRequest(HttpServletRequest req) {
        URI uri = URI.create(req.getRequestURL().toString());
        URI baseUri = uri;
        try {
            // Don't consider query/fragment
            baseUri = new URI(uri.getScheme(), uri.getAuthority(), null, null, null);
        } catch (Exception ignored) {
            // this is really unlikely to happen, because the URI
            // is being created from the current HTTP request.
            log.warning(ignored);
        }
        String contextPath = getServletContext().getContextPath();
        String relPath = uri.getPath().startsWith(contextPath) ? uri.getPath().substring(contextPath.length())
                : uri.getPath();

        baseUri = baseUri.resolve(contextPath);

        String decodedPath = WSStaticUtils.extractAndDecodePathSegment(relPath);
        String newPath = decodedPath + SERVLET_PATH;
        String token = req.getParameter("authToken");
        // Host is copied from the original authority, so the synthetic request names the same host
        // and port as the client's request.
        return requests.get(baseUri, newPath, new String[] {
            "Authorization", "Bearer " + token,
            "Host", baseUri.getAuthority()
        });
    }

    /**
     * Delegates everything to the filter's config except the servlet name, which is reported as
     * the entry point's class name.
     */
    private class SyntheticServletConfig implements ServletConfig {

        private final FilterConfig config;

        SyntheticServletConfig(FilterConfig config) {
            this.config = config;
        }

        @Override
        public ServletContext getServletContext() {
            return config.getServletContext();
        }

        @Override
        public String getServletName() {
            return WebApplicationRequestEntryPoint.class.getName();
        }

        @Override
        public String getInitParameter(String name) {
            return config.getInitParameter(name);
        }

        @Override
        public Enumeration<String> getInitParameterNames() {
            return config.getInitParameterNames();
        }
    }

    private class AuthenticatedRequestWrapper extends HttpServletRequestWrapper {

        private final String remoteUser;
        private final Principal userPrincipal;

        private AuthenticatedRequestWrapper(HttpServletRequest req, String remoteUser) {
            super(req);
            this.remoteUser = remoteUser;
            // Principal's only abstract method is getName, so the lambda gives a principal whose
            // name is the sub value; a null sub leaves both the user and the principal null.
            this.userPrincipal = remoteUser == null ? null : () -> remoteUser;
        }

        @Override
        public String getRemoteUser() {
            return remoteUser;
        }

        @Override
        public Principal getUserPrincipal() {
            return userPrincipal;
        }
    }

}
