/*
 * Looks up the installer command's messages by key through one shared instance. getString and get
 * return the text, and format fills in the arguments. from does not look anything up yet: it wraps
 * the key and arguments in a TranslatableMessage for the prompts to resolve later.
 */
package oracle.dbtools.installer.cli;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.core.l8n.MessagesBase;

/**
 * Messages of the installer commands and their prompts.
 */
public class InstallCommandLineMessages extends MessagesBase {
    private static final InstallCommandLineMessages INSTANCE = new InstallCommandLineMessages();

    private InstallCommandLineMessages() {
        super(InstallCommandLineMessages.class.getName(), InstallCommandLineMessages.class.getClassLoader());
    }

    public static TranslatableMessage from(String key, Object... arguments) {
        return new TranslatableMessage(InstallCommandLineMessages.class, key, "", arguments);
    }

    public static String getString(String key) {
        return INSTANCE.getStringImpl(key);
    }

    public static String get(String key) {
        return getString(key);
    }

    public static String format(String key, Object... arguments) {
        return INSTANCE.formatImpl(key, arguments);
    }
}
