package oracle.dbtools.url.mapping.metadata;

import java.sql.Connection;

import oracle.dbtools.ocs.configuration.PoolConfig;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Loads the REST services' metadata from a pool's cloud configuration.
 */
public class ConfigMetadataLoader implements MetadataLoader {
    private final Log log;
    private final Connection connection;
    private final PoolConfig poolConfig;

    public ConfigMetadataLoader(Log log, Connection connection, PoolConfig poolConfig) {
        this.log = log;
        this.connection = connection;
        this.poolConfig = poolConfig;
    }
}
