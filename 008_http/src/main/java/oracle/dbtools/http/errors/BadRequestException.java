package oracle.dbtools.http.errors;

/**
 * The request is malformed or its values are invalid: an HTTP 400 response.
 */
public class BadRequestException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final Reason[] reasons;

    public BadRequestException(Throwable cause) {
        super(cause.getMessage(), cause);
        this.reasons = new Reason[0];
    }

    public BadRequestException(Reason[] reasons) {
        super(reasons.length == 0 ? null : reasons[0].message().toString());
        this.reasons = reasons.clone();
    }

    public Reason[] reasons() {
        return reasons.clone();
    }
}
