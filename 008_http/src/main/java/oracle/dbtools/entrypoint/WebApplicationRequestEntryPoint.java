package oracle.dbtools.entrypoint;

import jakarta.inject.Inject;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The servlet the server sends every request to; it hands each to the dispatcher.
 */
public class WebApplicationRequestEntryPoint extends HttpServlet {
    private static final long serialVersionUID = 1L;
    /**
     * Transient keeps the dispatcher out of the servlet's serialized form.
     */
    private final transient WebApplicationRequestDispatcher dispatcher;

    @Inject
    WebApplicationRequestEntryPoint(WebApplicationRequestDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // Passing this servlet's config lets a dispatched servlet without a config be initialised
        // with it.
        dispatcher.service(getServletConfig(), request, response);
    }
}
