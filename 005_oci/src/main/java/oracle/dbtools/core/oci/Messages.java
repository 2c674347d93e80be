/*
 * Looks up this package's localized messages through one shared instance, whose bundle is named
 * after this class and loaded by its class loader.
 */
package oracle.dbtools.core.oci;

import oracle.dbtools.core.l8n.MessagesBase;

/**
 * Messages of the cloud clients.
 */
final class Messages extends MessagesBase {
    private static final Messages INSTANCE = new Messages();

    private Messages() {
        super(Messages.class.getName(), Messages.class.getClassLoader());
    }

    static String getString(String key) {
        return INSTANCE.getStringImpl(key);
    }

    static String format(String key, Object... arguments) {
        return INSTANCE.formatImpl(key, arguments);
    }
}
