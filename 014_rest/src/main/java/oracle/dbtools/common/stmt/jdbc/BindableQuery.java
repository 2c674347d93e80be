package oracle.dbtools.common.stmt.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A statement with its values bound, ready to run once.
 */
public interface BindableQuery extends AutoCloseable {
    ResultSet executeQuery() throws SQLException;

    /** @return the number of rows the statement changed */
    int executeUpdate() throws SQLException;

    /** @return the key values an insert generated, one row */
    ResultSet generatedKeys() throws SQLException;

    /**
     * Narrowed to SQLException, so try-with-resources callers need not catch Exception.
     */
    @Override
    void close() throws SQLException;
}
