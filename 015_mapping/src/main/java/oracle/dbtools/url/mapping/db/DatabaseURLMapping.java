package oracle.dbtools.url.mapping.db;

import oracle.dbtools.plugin.api.jdbc.JDBCDataSource;

/**
 * What a request mapped to a database pool gets: the pool's data source.
 */
public final class DatabaseURLMapping {
    private final JDBCDataSource dataSource;

    /**
     * Keeps the data source it was given; nothing here replaces it after construction.
     */
    public DatabaseURLMapping(JDBCDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public JDBCDataSource dataSource() {
        return dataSource;
    }
}
