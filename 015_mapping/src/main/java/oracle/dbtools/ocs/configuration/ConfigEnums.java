package oracle.dbtools.ocs.configuration;

/**
 * The choices of a cloud configuration. Only what 015_mapping reads, until 011_configuration joins
 * the build.
 */
public final class ConfigEnums {

    private ConfigEnums() {
    }

    /** Where the REST services' metadata comes from */
    public enum MetaDataSource {
        CLOUD, DATABASE
    }
}
