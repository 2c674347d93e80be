// Stand-in for Oracle SQL functions H2 lacks: SYS_CONTEXT('USERENV', 'CON_ID') and CON_ID_TO_DBID.
package oracle.jdbc.standin;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Java bodies of the SQL functions that {@code oracle/jdbc/standin/ords_metadata.sql} declares in
 * schema SYS. The stand-in is a non-container database: its container id is 0, and its database id
 * a number made from the database's name.
 */
public final class SqlFunctions {

    private SqlFunctions() {
    }

    /** SYS_CONTEXT('USERENV', 'CON_ID'); other namespaces and parameters are not known here. */
    public static String sysContext(String namespace, String parameter) throws SQLException {
        if ("USERENV".equalsIgnoreCase(namespace) && "CON_ID".equalsIgnoreCase(parameter)) {
            return "0";
        }
        throw new SQLException("ORA-02003: the stand-in knows no SYS_CONTEXT('" + namespace + "', '" + parameter + "')",
                "42000", 2003);
    }

    /** CON_ID_TO_DBID(con_id): the database id of the (only) container. */
    public static long conIdToDbid(Connection connection, String conId) throws SQLException {
        return Integer.toUnsignedLong(connection.getCatalog().hashCode());
    }
}
