/*
 * Read access to named settings whose values may be plain text or secrets.
 */
package oracle.dbtools.common;

import java.util.Map;

import oracle.dbtools.core.secrets.TextSecret;

/**
 * Named settings whose values are text or secrets; iterating gives the names.
 */
public interface SecureConfiguration extends Iterable<String> {
    String get(String name);

    String get(String name, String defaultValue);

    String getPassword(String name);

    TextSecret getSecret(String name);

    TextOrTextSecret getTextOrTextSecret(String name);

    Map<String, TextOrTextSecret> toMap();

    Iterable<String> propertyNames();

    int size();

    /**
     * A name counts as present when it has a value of either kind, text or secret.
     */
    default boolean containsKey(String name) {
        return getTextOrTextSecret(name) != null;
    }

    /**
     * Emptiness follows from size alone, so implementations only need to count their settings.
     */
    default boolean isEmpty() {
        return size() == 0;
    }
}
