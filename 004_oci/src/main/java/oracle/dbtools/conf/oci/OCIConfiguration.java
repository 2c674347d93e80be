package oracle.dbtools.conf.oci;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.conf.oci.mappers.GlobalConfigMapper;
import oracle.dbtools.conf.oci.mappers.PoolConfigMapper;
import oracle.dbtools.ocs.configuration.OrdsConfig;
import oracle.dbtools.ocs.configuration.OrdsConfigurationFactory;
import oracle.dbtools.ocs.configuration.PoolConfig;
import oracle.dbtools.ocs.configuration.ValidationResult;

/**
 * The configuration of an instance configured in the cloud: its global settings and pools. It is
 * read from a JSON file, the file {@value #CONFIG_FOLDER_FILE} of the config folder, which stands in
 * for the cloud's configuration service.
 */
public class OCIConfiguration {
    /** The file of the config folder holding the JSON configuration */
    public static final String CONFIG_FOLDER_FILE = "config.json";

    /**
     * Volatile, so a configuration swapped in by setInstanceConfiguration is seen by every
     * thread's next read.
     */
    private volatile OrdsConfig instanceConfiguration;

    public OCIConfiguration(OrdsConfig instanceConfiguration) {
        this.instanceConfiguration = instanceConfiguration;
    }

    /**
     * @return the configuration of the JSON file, validated; null when there is no such file
     * @throws IOException listing every problem when the configuration is not valid, or telling why
     *         the file cannot be read
     */
    public static OCIConfiguration read(Path file) throws IOException {
        // A missing file gives null, so callers can tell "not configured" from an invalid file.
        if (!Files.exists(file)) {
            return null;
        }
        URI uri = file.toUri();
        String json;
        try {
            json = Files.readString(file);
        } catch (IOException e) {
            throw OCIConfigurationErrors.cannotLoadConfiguration(uri, null, e);
        }
        ValidationResult result = OrdsConfigurationFactory.createOrdsConfiguration(json, true);
        // Fails when no configuration comes back or any error is listed, so a partly valid file is
        // never used.
        if (result.getConfig() == null || !result.getErrors().isEmpty()) {
            throw OCIConfigurationErrors.invalidInstanceConfiguration(uri, null, result.getErrors(), null);
        }
        return new OCIConfiguration((OrdsConfig) result.getConfig());
    }

    public OrdsConfig getInstanceConfiguration() {
        return instanceConfiguration;
    }

    /**
     * @param instanceConfiguration the configuration of the file read again, held from now on
     */
    public void setInstanceConfiguration(OrdsConfig instanceConfiguration) {
        this.instanceConfiguration = instanceConfiguration;
    }

    /**
     * @return the global settings
     */
    public ConfigurationMap globalSettings() {
        // Mapped again on each call, so it always follows the configuration held at that moment.
        return new GlobalConfigMapper().map(instanceConfiguration.getGlobal()).build();
    }

    /**
     * @return the settings of each pool by its poolRouteValue, in the configuration's order
     */
    public Map<String, ConfigurationMap> poolSettings() {
        Map<String, ConfigurationMap> pools = new LinkedHashMap<>();
        // A configuration without pools gives an empty map.
        if (instanceConfiguration.getPools() != null) {
            for (PoolConfig pool : instanceConfiguration.getPools()) {
                // A repeated poolRouteValue replaces the earlier pool's settings but keeps its
                // first position.
                pools.put(pool.getPoolRouteValue(), new PoolConfigMapper().map(pool).build());
            }
        }
        return pools;
    }
}
