package oracle.dbtools.common.util;

import java.util.Locale;

/**
 * How the PL/SQL gateway is reached.
 */
public enum GatewayMode {
    DISABLED, DIRECT, PROXIED;

    /**
     * @throws IllegalArgumentException for any other name
     */
    public static GatewayMode from(String value) {
        // Ignores surrounding spaces and case: " proxied " gives PROXIED.
        return valueOf(value.trim().toUpperCase(Locale.ROOT));
    }
}
