// Stand-in for Oracle SQL functions H2 lacks: SYS_CONTEXT('USERENV', 'CON_ID' | 'CON_NAME') and CON_ID_TO_DBID.
package oracle.jdbc.standin;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Java bodies of the SQL functions that {@code oracle/jdbc/standin/base.sql} declares in schema SYS.
 * The container of an H2 database is the first row of its V$CONTAINERS (CDB$ROOT in a container
 * database's root, the pluggable database itself in one); a database without containers has id 0
 * and its database's name. A container's database id is a number made from its H2 database's name.
 */
public final class SqlFunctions {

    private SqlFunctions() {
    }

    /** SYS_CONTEXT('USERENV', 'CON_ID' | 'CON_NAME'); other namespaces and parameters are not known here. */
    public static String sysContext(Connection connection, String namespace, String parameter) throws SQLException {
        boolean id = "CON_ID".equalsIgnoreCase(parameter);
        if (!"USERENV".equalsIgnoreCase(namespace) || !id && !"CON_NAME".equalsIgnoreCase(parameter)) {
            throw new SQLException("ORA-02003: the stand-in knows no SYS_CONTEXT('" + namespace + "', '" + parameter + "')",
                    "42000", 2003);
        }
        try (Statement s = connection.createStatement();
                ResultSet rs = s.executeQuery("SELECT CON_ID, NAME FROM SYS.V$CONTAINERS ORDER BY CON_ID FETCH FIRST 1 ROWS ONLY")) {
            if (rs.next()) {
                return id ? String.valueOf(rs.getInt(1)) : rs.getString(2);
            }
        }
        if (id) {
            return "0";
        }
        try (Statement s = connection.createStatement(); ResultSet rs = s.executeQuery("SELECT NAME FROM SYS.V$DATABASE")) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** CON_ID_TO_DBID(con_id): the database id of the session's container. */
    public static long conIdToDbid(Connection connection, String conId) throws SQLException {
        // conId is ignored, so every id gives the session's own value. Oracle returns the DBID of
        // the container that conId names.
        return Integer.toUnsignedLong(connection.getCatalog().hashCode());
    }
}
