package oracle.dbtools.common.util;

import java.util.Locale;

/**
 * How far GraphQL is enabled.
 */
public enum GraphQLConfigurationLevel {
    DISABLED, SCHEMA, OBJECT;

    /**
     * @throws IllegalArgumentException for any other name
     */
    public static GraphQLConfigurationLevel from(String value) {
        // Ignores surrounding spaces and case: "Schema" gives SCHEMA.
        return valueOf(value.trim().toUpperCase(Locale.ROOT));
    }
}
