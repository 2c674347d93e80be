package oracle.dbtools.common.util;

import java.util.UUID;

public final class UUIDs {

    private UUIDs() {
    }

    /**
     * @return a new random UUID as characters
     */
    public static char[] uuid() {
        // A char array lets the caller erase the value after use, which a String does not allow.
        return UUID.randomUUID().toString().toCharArray();
    }
}
