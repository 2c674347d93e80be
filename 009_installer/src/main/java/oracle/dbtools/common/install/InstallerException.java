package oracle.dbtools.common.install;

/**
 * An install, repair or uninstall cannot go on; the message says why.
 */
public class InstallerException extends Exception {
    private static final long serialVersionUID = 1L;

    public InstallerException(String message) {
        super(message);
    }

    /**
     * Wraps another failure, such as an IOException, keeping it as the cause.
     */
    public InstallerException(Throwable cause) {
        super(cause);
    }
}
