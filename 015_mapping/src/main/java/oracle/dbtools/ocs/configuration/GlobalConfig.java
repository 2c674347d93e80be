package oracle.dbtools.ocs.configuration;

import oracle.dbtools.ocs.configuration.ConfigEnums.MetaDataSource;

/**
 * The global part of a cloud configuration. Only what 015_mapping reads, until 011_configuration
 * joins the build.
 */
public class GlobalConfig {
    private MetaDataSource metadataSource;

    public MetaDataSource getMetadataSource() {
        return metadataSource;
    }

    public void setMetadataSource(MetaDataSource metadataSource) {
        this.metadataSource = metadataSource;
    }
}
