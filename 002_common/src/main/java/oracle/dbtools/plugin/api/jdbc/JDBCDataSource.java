package oracle.dbtools.plugin.api.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.dbtools.common.SecureConfiguration;

/**
 * The pooled connections of a database pool.
 */
public interface JDBCDataSource {
    Connection getConnection() throws SQLException;

    /**
     * @param alias the schema alias, the path segment of a schema's URLs below the pool's
     * @return a connection acting as the schema enabled for REST whose alias it is, null when no
     *         enabled schema has it; the pool's own connection when the pool maps no aliases
     */
    default Connection getConnectionByAlias(String alias) throws SQLException {
        // With no alias mapping the alias is ignored and every alias gets the pool's own
        // connection.
        return getConnection();
    }

    /**
     * @return the pool's settings, or null when unknown
     */
    default SecureConfiguration conf() {
        // Null unless an implementation overrides it, so callers must handle null.
        return null;
    }
}
