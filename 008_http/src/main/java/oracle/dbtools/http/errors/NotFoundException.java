package oracle.dbtools.http.errors;

import oracle.dbtools.http.HttpMessages;

/**
 * No resource answers the request: an HTTP 404 response.
 */
public class NotFoundException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public NotFoundException() {
        super(HttpMessages.from("NOT_FOUND").toString());
    }
}
