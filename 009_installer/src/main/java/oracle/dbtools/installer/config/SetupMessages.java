/*
 * Looks up and formats the setup messages through one shared MessagesBase instance bound to this
 * class's name and class loader, or wraps a key and its arguments as a TranslatableMessage to be
 * rendered later.
 */
package oracle.dbtools.installer.config;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.core.l8n.MessagesBase;

/**
 * Messages of the database checks that set up an install, repair or uninstall.
 */
public class SetupMessages extends MessagesBase {
    /**
     * Shared by getString, get and format; the private constructor makes this the only instance.
     */
    private static final SetupMessages INSTANCE = new SetupMessages();

    private SetupMessages() {
        super(SetupMessages.class.getName(), SetupMessages.class.getClassLoader());
    }

    public static TranslatableMessage from(String key, Object... arguments) {
        return new TranslatableMessage(SetupMessages.class, key, "", arguments);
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
