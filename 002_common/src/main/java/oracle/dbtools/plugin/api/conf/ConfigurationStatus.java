package oracle.dbtools.plugin.api.conf;

/**
 * Whether a setting is listed for users.
 */
public enum ConfigurationStatus {
    /**
     * A new setting is DOCUMENTED unless its builder is given another status.
     */
    DOCUMENTED, UNDOCUMENTED
}
