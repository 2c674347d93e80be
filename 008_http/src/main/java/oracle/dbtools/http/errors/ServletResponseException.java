package oracle.dbtools.http.errors;

import javax.servlet.ServletException;

/**
 * An error that becomes an HTTP response with the given status.
 */
public class ServletResponseException extends ServletException {
    private static final long serialVersionUID = 1L;
    private final int statusCode;

    public ServletResponseException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public int statusCode() {
        return statusCode;
    }
}
