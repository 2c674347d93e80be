package oracle.dbtools.common;

import java.util.Locale;

/**
 * Knows which settings hold credentials that must be kept as secrets.
 */
public final class SensitiveCredentials {

    private SensitiveCredentials() {
    }

    /**
     * @return true for a password or secret setting, such as db.password
     */
    public static boolean isSecureSetting(String name) {
        // Null counts as no name, so it is never secure. Case is ignored, so DB.Password matches.
        String lower = name == null ? "" : name.toLowerCase(Locale.ROOT);
        return lower.endsWith("password") || lower.endsWith("secret");
    }
}
