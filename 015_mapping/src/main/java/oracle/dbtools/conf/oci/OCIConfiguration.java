package oracle.dbtools.conf.oci;

import oracle.dbtools.ocs.configuration.OrdsConfig;

/**
 * The configuration of an instance configured in the cloud: its global settings and pools. Until
 * the cloud configuration joins the build (004_oci, 011_configuration), this holds one given to it.
 */
public class OCIConfiguration {
    private final OrdsConfig instanceConfiguration;

    public OCIConfiguration(OrdsConfig instanceConfiguration) {
        this.instanceConfiguration = instanceConfiguration;
    }

    public OrdsConfig getInstanceConfiguration() {
        return instanceConfiguration;
    }
}
