package oracle.dbtools.common.install;

/**
 * An install without a password (over a bequeath connection) cannot go on; an interactive run
 * then logs in with a password instead.
 */
public class AutoInstallException extends InstallerException {
    private static final long serialVersionUID = 1L;

    /**
     * Its own type lets a caller tell this case apart from other InstallerExceptions and log in
     * with a password instead.
     */
    public AutoInstallException(String message) {
        super(message);
    }

    public AutoInstallException(Throwable cause) {
        super(cause);
    }
}
