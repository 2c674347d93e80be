// Stand-in for the Oracle data dictionary as the installer's PL/SQL blocks read it.
package oracle.jdbc.standin.installer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.jdbc.standin.SqlFunctions;

/** Reads single values of the stand-in's dictionary (schema SYS) for the installer's handlers. */
final class Dictionary {

    private Dictionary() {
    }

    /** The first column of the first row, or null when there is none (or the query fails and quiet is set). */
    static String one(Connection h2, boolean quiet, String sql, Object... values) throws SQLException {
        try (PreparedStatement statement = h2.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            try (ResultSet rows = statement.executeQuery()) {
                return rows.next() ? rows.getString(1) : null;
            }
        } catch (SQLException e) {
            if (quiet) {
                return null;
            }
            throw e;
        }
    }

    static int count(Connection h2, String sql, Object... values) throws SQLException {
        return Integer.parseInt(one(h2, false, sql, values));
    }

    /** The database's name (the name of a non-container database is also its container's). */
    static String databaseName(Connection h2) throws SQLException {
        return one(h2, false, "SELECT NAME FROM SYS.V$DATABASE");
    }

    /** The session's container id, sys_context('USERENV', 'CON_ID'): 0 in a database without containers. */
    static int containerId(Connection h2) throws SQLException {
        return Integer.parseInt(SqlFunctions.sysContext(h2, "USERENV", "CON_ID"));
    }

    /** The session's container name, sys_context('USERENV', 'CON_NAME'), such as CDB$ROOT or PDB1. */
    static String containerName(Connection h2) throws SQLException {
        return SqlFunctions.sysContext(h2, "USERENV", "CON_NAME");
    }

    /** The database product and full version, as sys.product_component_version tells them. */
    static String[] product(Connection h2) throws SQLException {
        try (PreparedStatement statement = h2.prepareStatement("SELECT PRODUCT, VERSION_FULL FROM SYS.PRODUCT_COMPONENT_VERSION"
                + " WHERE UPPER(PRODUCT) LIKE 'ORACLE %DATABASE%' FETCH FIRST 1 ROWS ONLY");
                ResultSet rows = statement.executeQuery()) {
            return rows.next() ? new String[] {rows.getString(1), rows.getString(2)} : new String[2];
        }
    }

    /** The major version of the database release (sys.dbms_db_version.version). */
    static int majorVersion(Connection h2) throws SQLException {
        String version = product(h2)[1];
        return version == null ? 0 : Integer.parseInt(version.replaceFirst("\\..*", ""));
    }
}
