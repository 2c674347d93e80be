/*
 * Looks up HELP overview descriptions by key through one shared instance built with this class's
 * name and class loader.
 */
package oracle.dbtools.raptor.newscriptrunner.commands;

import oracle.dbtools.core.l8n.MessagesBase;

/**
 * The one-line command descriptions of the HELP overview.
 */
public class HelpMessages extends MessagesBase {
    private static final HelpMessages INSTANCE = new HelpMessages();

    private HelpMessages() {
        super(HelpMessages.class.getName(), HelpMessages.class.getClassLoader());
    }

    public static String getString(String key) {
        return INSTANCE.getStringImpl(key);
    }
}
