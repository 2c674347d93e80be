package oracle.dbtools.ocs.configuration;

/**
 * The choices of a cloud configuration; the JSON names them in any case.
 */
public final class ConfigEnums {

    /**
     * Only a holder of the enums, never instantiated.
     */
    private ConfigEnums() {
    }

    /** A feature switched on or off */
    public enum Action {
        ENABLED, DISABLED
    }

    /** How a security scheme of an AutoApiSpec authenticates */
    public enum AuthType {
        BASIC, BEARER
    }

    /** Where the REST services' metadata comes from */
    public enum MetaDataSource {
        CLOUD, DATABASE
    }

    /** How a request names its pool: by a header (poolRoutingHeader), else by the first path segment */
    public enum PoolRoute {
        /**
         * JSON values "header" and "HEADER" both give HEADER, so parsing ignores case.
         */
        HEADER, PATH
    }
}
