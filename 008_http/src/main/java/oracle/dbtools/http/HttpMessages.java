package oracle.dbtools.http;

import oracle.dbtools.common.TranslatableMessage;

/**
 * Messages of the HTTP layer, from the bundle HttpMessages.properties beside this class.
 */
public final class HttpMessages {
    /**
     * Not instantiable; the messages are only reached through from.
     */
    private HttpMessages() {
    }

    public static TranslatableMessage from(String key, Object... arguments) {
        return new TranslatableMessage(HttpMessages.class, key, "", arguments);
    }
}
