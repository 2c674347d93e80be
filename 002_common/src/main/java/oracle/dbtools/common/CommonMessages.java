/*
 * Gives static access to this module's message bundle through one shared instance. getString and
 * format look a key up at once, while from returns a TranslatableMessage that is resolved later
 * and has an empty default text.
 */
package oracle.dbtools.common;

import oracle.dbtools.core.l8n.MessagesBase;

/**
 * Messages of the common utilities, such as the validation errors.
 */
public class CommonMessages extends MessagesBase {
    private static final CommonMessages INSTANCE = new CommonMessages();

    private CommonMessages() {
        super(CommonMessages.class.getName(), CommonMessages.class.getClassLoader());
    }

    public static TranslatableMessage from(String key, Object... arguments) {
        // With the empty default, a key missing from the bundle is shown as !key! when the message
        // is rendered.
        return new TranslatableMessage(CommonMessages.class, key, "", arguments);
    }

    public static String getString(String key) {
        return INSTANCE.getStringImpl(key);
    }

    public static String format(String key, Object... arguments) {
        return INSTANCE.formatImpl(key, arguments);
    }
}
