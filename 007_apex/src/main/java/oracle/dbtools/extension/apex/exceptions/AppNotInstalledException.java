package oracle.dbtools.extension.apex.exceptions;

import oracle.dbtools.extension.apex.help.ApexMessages;

/**
 * The database has no app platform.
 */
public class AppNotInstalledException extends Exception {
    public AppNotInstalledException() {
        // The message is always the same localized text.
        super(ApexMessages.getString(ApexMessages.NOT_INSTALLED));
    }
}
