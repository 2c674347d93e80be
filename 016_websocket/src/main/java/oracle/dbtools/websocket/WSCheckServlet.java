/*
 * Answers an authorization check over HTTP GET. It validates the request's credentials against the
 * baas-snapshot scope using the injected database connection, and it responds with the resulting
 * auth object or with 401. WSEntryFilter sends its synthetic check request to a path ending in the
 * same /_/baas-realtime/ string that this servlet is dispatched on.
 */
package oracle.dbtools.websocket;

import static oracle.dbtools.websocket.WSStaticUtils.WS_ALLOWED_SCOPE;
import static oracle.dbtools.websocket.WSStaticUtils.WS_CHECK_SERVLET;

import jakarta.inject.Inject;
import jakarta.json.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.util.Objects;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
@Dispatches(@PathTemplate(name = "resources", value = WS_CHECK_SERVLET))
@EnabledBy("feature.osbdt")
public class WSCheckServlet extends HttpServlet {

    private final Connection conn;
    private final Log log;

    @Inject
    WSCheckServlet(Connection conn, Log log) {
        this.conn = conn;
        this.log = log;
        log.fine("WSCheck initialized");
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        try {
            InputStream authIn = BAAS.Request.getAuthIfValid(conn, log, req, WS_ALLOWED_SCOPE);
            // A null result means there is no valid authorization. requireNonNull turns it into an
            // exception, so it takes the same 401 path with the message Missing Authorization.
            Objects.requireNonNull(authIn, "Missing Authorization");
            JsonObject authObj = BAAS.Request.readBody(authIn);
            BAAS.Response.onSuccess(resp, authObj.getJsonObject("auth"));
        } catch (Exception e) {
            // Every failure, including an unreadable body, is reported as 401 with the exception's
            // message.
            BAAS.Response.onError(resp, HttpServletResponse.SC_UNAUTHORIZED, e.getMessage());
        }
    }

}
