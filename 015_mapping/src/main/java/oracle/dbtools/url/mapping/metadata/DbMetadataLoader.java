package oracle.dbtools.url.mapping.metadata;

import java.sql.Connection;

import oracle.dbtools.plugin.api.logging.Log;

/**
 * Loads the REST services' metadata from the database, through the request's connection.
 */
public class DbMetadataLoader implements MetadataLoader {
    private final Log log;
    private final Connection connection;

    public DbMetadataLoader(Log log, Connection connection) {
        this.log = log;
        this.connection = connection;
    }
}
