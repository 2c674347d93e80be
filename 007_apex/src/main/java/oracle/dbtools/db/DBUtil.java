package oracle.dbtools.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs queries on a connection. Binds are named in the SQL as {@code :name} and their values are
 * taken from the map by that name (null when absent). The executeReturn methods answer null when
 * the query fails, e.g. because the tables it reads do not exist, and log the reason.
 */
public class DBUtil {
    /**
     * Failures are logged at FINE with the SQL as the message, so they show only when that level
     * is on.
     */
    private static final Logger LOGGER = Logger.getLogger(DBUtil.class.getName());
    /**
     * A quoted literal or a double-quoted identifier is matched whole, so a colon inside it is not
     * taken as a bind. ":=" is never a bind, because the name needs a word character.
     */
    private static final Pattern BIND = Pattern.compile("'(?:[^']|'')*'|\"[^\"]*\"|:(\\w+)");
    private final Connection conn;

    private DBUtil(Connection conn) {
        this.conn = conn;
    }

    public static DBUtil getInstance(Connection conn) {
        return new DBUtil(conn);
    }

    /** The first column of the first row, or null when there is no row. */
    public String executeReturnOneCol(String sql) {
        return executeReturnOneCol(sql, Map.of());
    }

    public String executeReturnOneCol(String sql, Map<String, ?> binds) {
        try (ResultSet rs = executeQuery(sql, binds)) {
            return rs.next() ? rs.getString(1) : null;
        } catch (SQLException e) {
            // The result set and its statement are already closed here, by try-with-resources.
            LOGGER.log(Level.FINE, sql, e);
            return null;
        }
    }

    /** The rows; closing the result set closes its statement. */
    public ResultSet executeQuery(String sql, Map<String, ?> binds) throws SQLException {
        List<String> names = new ArrayList<>();
        Matcher m = BIND.matcher(sql);
        StringBuilder jdbc = new StringBuilder();
        // Example: "select ':a' from t where id = :id and p = :id" becomes "select ':a' from t
        // where id = ? and p = ?", with names [id, id]. A repeated name gets one "?" per use, each
        // bound to the same value.
        while (m.find()) {
            if (m.group(1) != null) {
                names.add(m.group(1));
            }
            // Quoted text is put back through quoteReplacement, because a '$' or '\' in it would
            // otherwise be read as a group reference.
            m.appendReplacement(jdbc, m.group(1) != null ? "?" : Matcher.quoteReplacement(m.group()));
        }
        m.appendTail(jdbc);
        PreparedStatement statement = conn.prepareStatement(jdbc.toString());
        try {
            for (int i = 0; i < names.size(); i++) {
                // JDBC positions count from 1. A name missing from the map binds null.
                statement.setObject(i + 1, binds.get(names.get(i)));
            }
            // Closing the returned result set then also closes the statement, so callers need to
            // hold only the result set.
            statement.closeOnCompletion();
            return statement.executeQuery();
        } catch (SQLException e) {
            // No result set reaches the caller on failure, so the statement has to be closed here.
            statement.close();
            throw e;
        }
    }

    /** The column names, then the rows. */
    public List<List<?>> executeReturnListofList(String sql, Map<String, ?> binds) {
        try (ResultSet rs = executeQuery(sql, binds)) {
            List<List<?>> rows = new ArrayList<>();
            List<Object> header = new ArrayList<>();
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                header.add(rs.getMetaData().getColumnLabel(i));
            }
            // The header is always the first row, so a query without rows still answers a list of
            // one.
            rows.add(header);
            while (rs.next()) {
                List<Object> row = new ArrayList<>();
                for (int i = 1; i <= header.size(); i++) {
                    row.add(rs.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        } catch (SQLException e) {
            LOGGER.log(Level.FINE, sql, e);
            return null;
        }
    }
}
