package oracle.dbtools.core.oci;

import com.oracle.bmc.model.BmcException;

/**
 * A failed call of a cloud service.
 */
public class OCIClientException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private OCIClientException(String message, Throwable cause) {
        super(message, cause);
    }

    /** The service's error */
    public static OCIClientException of(BmcException e) {
        // Keeps the service's own message, and the BmcException stays the cause.
        return new OCIClientException(e.getUnmodifiedMessage(), e);
    }

    /** The failure that kept the call from reaching the service */
    public static OCIClientException of(Throwable cause) {
        // Takes the cause's message, which may be null.
        return new OCIClientException(cause.getMessage(), cause);
    }

    public static OCIClientException of(String message) {
        // Has no cause.
        return new OCIClientException(message, null);
    }
}
