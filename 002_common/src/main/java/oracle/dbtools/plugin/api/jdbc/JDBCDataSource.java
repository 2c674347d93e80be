package oracle.dbtools.plugin.api.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The pooled connections of a database pool.
 */
public interface JDBCDataSource {
    Connection getConnection() throws SQLException;
}
