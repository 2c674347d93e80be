package oracle.dbtools.extension.apex.exceptions;

/**
 * A query of the app platform gave no usable answer, e.g. a workspace that does not exist.
 */
public class ApexQueryException extends Exception {
    public ApexQueryException(String message) {
        // The APEX command prints the message as it stands, so it should be readable by the user.
        super(message);
    }
}
