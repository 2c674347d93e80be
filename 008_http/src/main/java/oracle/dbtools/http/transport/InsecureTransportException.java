package oracle.dbtools.http.transport;

import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.HttpMessages;
import oracle.dbtools.http.errors.ServletResponseException;

/**
 * A request over plain HTTP to a resource that requires a secure transport: an HTTP 403 response.
 */
public class InsecureTransportException extends ServletResponseException {
    private static final long serialVersionUID = 1L;

    public InsecureTransportException() {
        super(HttpServletResponse.SC_FORBIDDEN, HttpMessages.from("INSECURE_TRANSPORT").toString());
    }
}
