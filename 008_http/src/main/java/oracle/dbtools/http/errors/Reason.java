package oracle.dbtools.http.errors;

import oracle.dbtools.common.TranslatableMessage;

/**
 * Why a request was refused: the part of the request at fault and a message about it.
 */
public final class Reason {
    private final String name;
    private final TranslatableMessage message;

    private Reason(String name, TranslatableMessage message) {
        this.name = name;
        this.message = message;
    }

    public static Reason reason(String name, TranslatableMessage message) {
        return new Reason(name, message);
    }

    public String name() {
        return name;
    }

    public TranslatableMessage message() {
        return message;
    }
}
