package oracle.dbtools.extension.apex.utility;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ThreadLocalRandom;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.extension.apex.exceptions.ApexQueryException;
import oracle.dbtools.extension.apex.help.ApexMessages;
import oracle.dbtools.raptor.query.Query;

/**
 * The app platform's queries, named in {@code queries.xml} beside this class, and the calls made
 * with them.
 */
public class QueryUtils {
    /**
     * Read once, when the class is first used. A failure to read the file stops QueryUtils from
     * initializing.
     */
    private static final Queries QUERIES = new Queries();

    private QueryUtils() {
    }

    public static Queries getXMLQueries() {
        return QUERIES;
    }

    /** The named queries. */
    public static final class Queries {
        private final Properties queries = new Properties();

        private Queries() {
            try (InputStream in = QueryUtils.class.getResourceAsStream("queries.xml")) {
                queries.loadFromXML(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        /** @throws IllegalArgumentException when no query has that name */
        public Query getQuery(String name, Connection conn) {
            // Every connection gets the same SQL, because conn is not consulted.
            String sql = queries.getProperty(name);
            if (sql == null) {
                throw new IllegalArgumentException("No query " + name);
            }
            // Surrounding whitespace from the XML text is removed.
            return new Query(sql.strip());
        }
    }

    /** The workspace's name, or null when there is no such workspace. */
    public static String getWorkspaceNameFromId(Connection conn, BigDecimal workspaceId) {
        return DBUtil.getInstance(conn).executeReturnOneCol(sql("apex.workspace.name", conn), Map.of("workspace_id", workspaceId));
    }

    /** The id of the workspace of that name (in any case), or null when there is none. */
    static BigDecimal getWorkspaceIdFromName(Connection conn, String name) {
        return number(DBUtil.getInstance(conn).executeReturnOneCol(sql("apex.workspace.id", conn), Map.of("workspace_name", name)));
    }

    /** The connected schema's workspaces: a header row, then id and name rows; null when the platform is missing. */
    static List<List<?>> getWorkspacesOfUser(Connection conn) {
        return DBUtil.getInstance(conn).executeReturnListofList(sql("apex.workspace.of_user", conn), Map.of());
    }

    /** Clears every value the session has set for the next import. */
    public static void clearApexSession(Connection conn) throws SQLException {
        call(conn, sql("apex.command.clear_all", conn), false);
    }

    /** Sets a value for the next import in the session, e.g. workspace_id or application_id. */
    static void setImportProperty(Connection conn, String key, Object value) throws SQLException {
        // The query name comes from the key, e.g. "apex.command.set_import_workspace_id". An
        // unknown key throws IllegalArgumentException.
        call(conn, sql("apex.command.set_import_" + key, conn), false, value);
    }

    /** The value the session function answers, e.g. the application name set for the next import. */
    static Object getSessionValue(Connection conn, String function) throws SQLException {
        // The name is pasted into the block, so only word characters, '$', '#' and '.' are
        // allowed. "pkg.get_name" passes, while "f(1)" is rejected.
        if (!function.matches("[\\w$#.]+")) {
            throw new SQLException("Not a function name: " + function);
        }
        return call(conn, "begin ? := " + function + "; end;", true);
    }

    /**
     * Writes the installed application's export script to the file.
     *
     * @throws SQLException with error code 1403 when the application is not installed
     */
    public static void exportApplication(Connection conn, BigDecimal appId, Path file) throws SQLException, IOException {
        Object script;
        try (CallableStatement statement = conn.prepareCall(sql("apex.export.application", conn))) {
            // Bind 1 is the CLOB returned and bind 2 the application id.
            statement.registerOutParameter(1, Types.CLOB);
            statement.setObject(2, appId);
            statement.execute();
            Clob clob = statement.getClob(1);
            // CLOB positions count from 1. The length is cast to int.
            script = clob == null ? null : clob.getSubString(1, (int) clob.length());
        }
        Files.writeString(file, String.valueOf(script), StandardCharsets.UTF_8);
    }

    public static String getAPEXApiVersion(Connection conn) {
        return DBUtil.getInstance(conn).executeReturnOneCol(sql("apex.api_version", conn));
    }

    /** An application id no installed application has. */
    public static BigDecimal generateApplicationId(Connection conn) {
        return number(DBUtil.getInstance(conn).executeReturnOneCol(sql("apex.application.next_id", conn)));
    }

    /** A random offset for the ids of an application's components; the database is not asked. */
    public static BigDecimal generateOffset(Connection conn) {
        // The upper bound is exclusive, so the offset always has ten digits, from 1000000000 to
        // 9999999998.
        return BigDecimal.valueOf(ThreadLocalRandom.current().nextLong(1_000_000_000L, 9_999_999_999L));
    }

    /** The connected schema. */
    public static String getSchema(Connection conn) {
        return ApexUtil.getUser(conn);
    }

    /** The workspace of the connected schema, which must have exactly one. */
    public static BigDecimal getWorkspaceId(Connection conn) throws ApexQueryException {
        List<List<?>> rows = getWorkspacesOfUser(conn);
        // The list starts with a header row, so two rows means exactly one workspace. A failed
        // query (null) is reported as no workspace.
        if (rows == null || rows.size() != 2) {
            throw new ApexQueryException(ApexMessages.getString(rows != null && rows.size() > 2
                    ? ApexMessages.MULTIPLE_WORKSPACES : ApexMessages.NO_WORKSPACE));
        }
        // The id column may arrive as any number type, so it goes through its text.
        return number(String.valueOf(rows.get(1).get(0)));
    }

    private static String sql(String name, Connection conn) {
        return QUERIES.getQuery(name, conn).getSql();
    }

    private static BigDecimal number(String text) {
        // Null passes through. Text that is not a number throws NumberFormatException.
        return text == null ? null : new BigDecimal(text);
    }

    /** Runs a block whose binds are "?": the first is the OUT value when {@code out}, the others take {@code in}. */
    private static Object call(Connection conn, String sql, boolean out, Object... in) throws SQLException {
        try (CallableStatement statement = conn.prepareCall(sql)) {
            int position = 1;
            if (out) {
                // The OUT value takes the first position, so the inputs start at 2.
                statement.registerOutParameter(position++, Types.VARCHAR);
            }
            for (Object value : in) {
                statement.setObject(position++, value);
            }
            statement.execute();
            // The OUT bind is registered as VARCHAR, so the answer is always a String or null.
            return out ? statement.getString(1) : null;
        }
    }
}
