package oracle.dbtools.http.dispatch.hooks;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.errors.ServletResponseException;

/**
 * Runs before the servlet a request was dispatched to; all hooks run, the highest priority first.
 */
public interface DispatchHook {
    /**
     * @return the request to pass on: the same one or a replacement
     * @throws ServletResponseException to refuse the request with that exception's status
     */
    HttpServletRequest before(Servlet servlet, HttpServletRequest request, HttpServletResponse response)
            throws ServletResponseException, IOException;
}
