package oracle.dbtools.raptor.newscriptrunner.parameterparser.exception;

/**
 * A command parameter that cannot be used, such as a path that is not valid; the message says why.
 */
public class InvalidParameterException extends Exception {
    /**
     * Checked, so callers must catch or declare it.
     */
    public InvalidParameterException(String message) {
        super(message);
    }
}
