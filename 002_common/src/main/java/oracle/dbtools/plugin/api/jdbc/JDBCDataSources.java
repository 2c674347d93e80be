package oracle.dbtools.plugin.api.jdbc;

import java.net.URI;

/**
 * Finds the database pool that serves a URL.
 */
public interface JDBCDataSources {
    /**
     * @return the pool's data source, or null when no pool serves the URL
     */
    JDBCDataSource dataSource(URI uri);
}
