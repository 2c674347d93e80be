/*
 * Gives the runner's messages by key, either plain or formatted with arguments, through one shared
 * instance built with this class's name and class loader.
 */
package oracle.dbtools.raptor.newscriptrunner.commands;

import oracle.dbtools.core.l8n.MessagesBase;

/**
 * Messages of the script runner's commands.
 */
public class Messages extends MessagesBase {
    private static final Messages INSTANCE = new Messages();

    private Messages() {
        super(Messages.class.getName(), Messages.class.getClassLoader());
    }

    public static String getString(String key) {
        return INSTANCE.getStringImpl(key);
    }

    public static String format(String key, Object... arguments) {
        return INSTANCE.formatImpl(key, arguments);
    }
}
