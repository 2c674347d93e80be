// Stand-in for the PL/SQL blocks in which the installer reads the installed schema of the server.
package oracle.jdbc.standin.installer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import oracle.jdbc.standin.PlsqlHandler;

/**
 * Answers the installer's blocks that read the users ORDS_METADATA and ORDS_PUBLIC_USER and the
 * version view ORDS_METADATA.ORDS_VERSION: the short one (OUT 1..5: version, public user, schema,
 * whether each is common) and the long one with the runtime user as IN 1 (OUT 2..29: version, error
 * 100/101/102, user count, version view count, its origin container, schema, public user, common
 * flags, their tablespaces, is root, application name, APEX release and public user, gateway and
 * runtime user from ORDS_METADATA.PLSQL_GATEWAY_CONFIG, product, version, database name, default
 * tablespaces, SYSAUX, up to 10 REST-enabled schemas and their count, domain), as the session's
 * container answers them (without common users).
 */
public class SchemaInfoHandler implements PlsqlHandler {
    private static final String SCHEMA = "ORDS_METADATA";
    private static final String PUBLIC_USER = "ORDS_PUBLIC_USER";

    @Override
    public boolean handles(String sql) {
        String text = sql.toLowerCase(Locale.ROOT);
        return text.contains("c_runtime_user") && text.contains("ords_metadata.dba_ords_schemas")
                || text.contains("l_common_ords_schema") && text.contains("ords_metadata.ords_version");
    }

    @Override
    public void call(String sql, Connection h2, String user, Map<Integer, Object> in, Map<Integer, Object> out)
            throws SQLException {
        String text = sql.toLowerCase(Locale.ROOT);
        boolean schema = userExists(h2, SCHEMA);
        boolean publicUser = userExists(h2, PUBLIC_USER);
        if (!text.contains("c_runtime_user")) {
            String version = schema ? Dictionary.one(h2, false, "SELECT VERSION FROM ORDS_METADATA.ORDS_VERSION") : "UNKNOWN";
            DbInfoHandler.put(out, 1, version, publicUser ? PUBLIC_USER : null, schema ? SCHEMA : null, "NO", "NO");
            return;
        }
        int users = (schema ? 1 : 0) + (publicUser ? 1 : 0);
        int views = Dictionary.count(h2, "SELECT COUNT(*) FROM SYS.ALL_VIEWS WHERE OWNER = ? AND VIEW_NAME = 'ORDS_VERSION'", SCHEMA);
        String version = users == 0 ? "" : "UNKNOWN";
        int err = 0;
        if (users == 2 && views > 0) {
            String installed = Dictionary.one(h2, true, "SELECT VERSION FROM ORDS_METADATA.ORDS_VERSION");
            version = installed == null ? version : installed;
        } else if (users == 2) {
            err = 100;
        } else if (users == 1) {
            err = schema ? 102 : 101;
        }
        // Tablespaces are read only by the block that loops over sys.dba_users (run as SYS).
        boolean tablespaces = text.contains("sys.dba_users");
        String runtimeUser = (String) in.get(1);
        String[] gateway = gateway(h2, runtimeUser);
        String[] product = Dictionary.product(h2);
        boolean schemasView = Dictionary.count(h2,
                "SELECT COUNT(*) FROM SYS.ALL_OBJECTS WHERE OBJECT_NAME = 'DBA_ORDS_SCHEMAS' AND OWNER = ? AND OBJECT_TYPE = 'VIEW'", SCHEMA) > 0;
        List<String> schemas = schemasView ? schemas(h2) : List.of();
        DbInfoHandler.put(out, 2, version, err, users, views, 0, schema ? SCHEMA : null, publicUser ? PUBLIC_USER : null,
                "NO", "NO",
                tablespaces ? tablespace(h2, SCHEMA, "DEFAULT_TABLESPACE") : "", tablespaces ? tablespace(h2, SCHEMA, "TEMPORARY_TABLESPACE") : "",
                tablespaces ? tablespace(h2, PUBLIC_USER, "DEFAULT_TABLESPACE") : "", tablespaces ? tablespace(h2, PUBLIC_USER, "TEMPORARY_TABLESPACE") : "",
                "CDB$ROOT".equals(Dictionary.containerName(h2)) ? "YES" : "NO", "", apexRelease(h2), userExists(h2, "APEX_PUBLIC_USER") ? "APEX_PUBLIC_USER" : null, gateway[0], gateway[1],
                product[0], product[1], Dictionary.containerName(h2),
                Dictionary.one(h2, false, "SELECT PROPERTY_VALUE FROM SYS.DATABASE_PROPERTIES WHERE PROPERTY_NAME = 'DEFAULT_PERMANENT_TABLESPACE'"),
                Dictionary.one(h2, false, "SELECT PROPERTY_VALUE FROM SYS.DATABASE_PROPERTIES WHERE PROPERTY_NAME = 'DEFAULT_TEMP_TABLESPACE'"),
                Dictionary.one(h2, false, "SELECT TABLESPACE_NAME FROM SYS.DBA_TABLESPACES WHERE TABLESPACE_NAME = 'SYSAUX'"),
                schemas.isEmpty() ? null : String.join("|", schemas.subList(0, Math.min(10, schemas.size()))),
                schemas.size(), "");
    }

    private static boolean userExists(Connection h2, String name) throws SQLException {
        return Dictionary.count(h2, "SELECT COUNT(*) FROM SYS.ALL_USERS WHERE USERNAME = ?", name) > 0;
    }

    private static String tablespace(Connection h2, String name, String column) throws SQLException {
        return Dictionary.one(h2, false, "SELECT " + column + " FROM SYS.DBA_USERS WHERE USERNAME = ?", name);
    }

    /** The gateway and runtime user configured for the runtime user; none when it is no user or there is no such view. */
    private static String[] gateway(Connection h2, String runtimeUser) throws SQLException {
        if (runtimeUser == null || runtimeUser.isEmpty() || !userExists(h2, runtimeUser.toUpperCase(Locale.ROOT))
                || Dictionary.count(h2, "SELECT COUNT(*) FROM SYS.ALL_OBJECTS WHERE OBJECT_NAME = 'PLSQL_GATEWAY_CONFIG'"
                        + " AND OWNER = ? AND OBJECT_TYPE = 'VIEW'", SCHEMA) == 0) {
            return new String[2];
        }
        try (PreparedStatement statement = h2.prepareStatement(
                "SELECT PLSQL_GATEWAY_USER, RUNTIME_USER FROM ORDS_METADATA.PLSQL_GATEWAY_CONFIG WHERE RUNTIME_USER = ?")) {
            statement.setString(1, runtimeUser);
            try (ResultSet rows = statement.executeQuery()) {
                return rows.next() ? new String[] {rows.getString(1), rows.getString(2)} : new String[2];
            }
        } catch (SQLException e) {
            return new String[2];
        }
    }

    private static String apexRelease(Connection h2) throws SQLException {
        String release = Dictionary.one(h2, true, "SELECT VERSION_NO FROM APEX_RELEASE");
        return release == null ? "" : release;
    }

    private static List<String> schemas(Connection h2) throws SQLException {
        List<String> schemas = new ArrayList<>();
        try (PreparedStatement statement = h2.prepareStatement(
                "SELECT PARSING_SCHEMA FROM ORDS_METADATA.DBA_ORDS_SCHEMAS ORDER BY PARSING_SCHEMA");
                ResultSet rows = statement.executeQuery()) {
            while (rows.next()) {
                schemas.add(rows.getString(1));
            }
        } catch (SQLException e) {
            schemas.clear();
        }
        return schemas;
    }
}
