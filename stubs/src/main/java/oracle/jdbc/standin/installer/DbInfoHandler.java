// Stand-in for the PL/SQL blocks in which the installer reads what database it is logged in to.
package oracle.jdbc.standin.installer;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Map;

import oracle.jdbc.standin.PlsqlHandler;

/**
 * Answers the installer's blocks that read the session's database, all of them reading
 * sys.product_component_version: the one with an IN service name (OUT 2..15: container id and
 * name, is root, session user, major version, is SYSDBA, database name, PDB of the service, its
 * open mode, server host, IP address, domain, product, full version), the one with seven OUT
 * values (container id and name, is root, session user, major version, product, full version) and
 * the one with two (product, full version). The container is the session's (id 0 and the
 * database's name without containers; CDB$ROOT is the root); only SYS (or a grantee of SYSDBA) is
 * SYSDBA.
 */
public class DbInfoHandler implements PlsqlHandler {

    @Override
    public boolean handles(String sql) {
        String text = sql.toLowerCase(Locale.ROOT);
        return text.contains("sys.product_component_version") && !text.contains("c_runtime_user");
    }

    @Override
    public void call(String sql, Connection h2, String user, Map<Integer, Object> in, Map<Integer, Object> out)
            throws SQLException {
        String text = sql.toLowerCase(Locale.ROOT);
        String[] product = Dictionary.product(h2);
        int conId = Dictionary.containerId(h2);
        String conName = Dictionary.containerName(h2);
        String root = String.valueOf("CDB$ROOT".equals(conName));
        if (text.contains("c_in_servicename")) {
            boolean sysdba = "SYS".equals(user) || Dictionary.count(h2,
                    "SELECT COUNT(*) FROM SYS.DBA_ROLE_PRIVS WHERE GRANTEE = ? AND GRANTED_ROLE = 'SYSDBA'", user) > 0;
            put(out, 2, conId, conName, root, user, Dictionary.majorVersion(h2), String.valueOf(sysdba),
                    Dictionary.databaseName(h2), null, null, "localhost", "SYS".equals(user) ? "127.0.0.1" : "", null,
                    product[0], product[1]);
        } else if (text.contains("l_con_id")) {
            put(out, 1, conId, conName, root, user, Dictionary.majorVersion(h2), product[0], product[1]);
        } else {
            put(out, 1, product[0], product[1]);
        }
    }

    static void put(Map<Integer, Object> out, int first, Object... values) {
        for (int i = 0; i < values.length; i++) {
            out.put(first + i, values[i]);
        }
    }
}
