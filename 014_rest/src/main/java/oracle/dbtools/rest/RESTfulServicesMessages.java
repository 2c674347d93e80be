package oracle.dbtools.rest;

import oracle.dbtools.common.TranslatableMessage;

/**
 * Messages of the REST services, from the bundle RESTfulServicesMessages.properties beside this
 * class.
 */
public final class RESTfulServicesMessages {
    private RESTfulServicesMessages() {
    }

    /**
     * Ties the key and its arguments to this class, whose bundle holds the text.
     */
    public static TranslatableMessage from(String key, Object... arguments) {
        return new TranslatableMessage(RESTfulServicesMessages.class, key, "", arguments);
    }
}
