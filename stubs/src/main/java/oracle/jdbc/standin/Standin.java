// Stand-in for an Oracle database server: one H2 database file (Oracle mode) per service name or SID.
package oracle.jdbc.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.SQLSyntaxErrorException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import org.h2.util.ScriptReader;

/**
 * Opens stand-in sessions. The database files live in the folder named by the system property
 * {@value #DIR_PROPERTY} (default {@code ${user.home}/.dbtools/standin}); the first login creates a
 * database with that user as its admin. Each login first runs, in schema SYS, the schema scripts not
 * yet run on the database: {@value #BASE_SCRIPT}, then every class path resource listed in the
 * {@value #SCHEMA_LISTS} files. A service whose name starts with {@code cdb} is the root of a
 * container database (installer.sql says which containers it has; {@link Session} switches them).
 */
public final class Standin {
    public static final String DIR_PROPERTY = "oracle.standin.dir";
    public static final String SCHEMA_LISTS = "META-INF/oracle-standin/schema.list";
    public static final String BASE_SCRIPT = "oracle/jdbc/standin/base.sql";
    public static final String BANNER = "Oracle Database 23ai Free Release 23.0.0.0.0";
    public static final int MAJOR_VERSION = 23;
    /** H2 keywords that Oracle allows as column names (V$PARAMETER.VALUE, ...). */
    private static final String NON_KEYWORDS = "VALUE,KEY,YEAR,MONTH,DAY,HOUR,MINUTE,SECOND,TOP,LIMIT";
    private static final Pattern DESCRIPTOR = Pattern.compile("\\((SERVICE_NAME|SID)\\s*=\\s*([^)\\s]+)",
            Pattern.CASE_INSENSITIVE);
    private static List<String> scripts;

    private Standin() {
    }

    /** Opens a session for a jdbc:oracle: URL; user and password come from the URL or the properties. */
    public static Connection connect(String url, Properties info) throws SQLException {
        String rest = url.substring(url.indexOf(':', "jdbc:oracle:".length()) + 1);
        int at = rest.lastIndexOf('@');
        String credentials = at < 0 ? "" : rest.substring(0, at);
        int slash = credentials.indexOf('/');
        String user = credentials.isEmpty() ? info.getProperty("user", "")
                : slash < 0 ? credentials : credentials.substring(0, slash);
        String password = slash < 0 ? info.getProperty("password", "") : credentials.substring(slash + 1);
        // A trailing AS SYSDBA (or any other AS role) is dropped, and the login is made as the
        // plain user. Oracle would open an administrative session instead.
        user = Sql.unquote(user.replaceFirst("(?i)\\s+as\\s+\\w+\\s*$", "").strip());
        String service = service(resolve(rest.substring(at + 1), info));
        Connection h2 = open(service, user, Sql.unquote(password));
        try {
            return StandinProxy.connection(new Session(service, user, Sql.unquote(password), h2), h2.getMetaData().getUserName(), url);
        } catch (SQLException e) {
            h2.close();
            throw translate(e);
        }
    }

    /** The service name (or SID, or TNS alias) in the part after '@', lower-case, safe as a file name. */
    static String service(String address) {
        String a = address.strip().replaceFirst("^(\\w+:)?//", "").replaceFirst("\\?.*$", "");
        String[] parts = a.split(":");
        Matcher m = DESCRIPTOR.matcher(a);
        // Host and port are ignored: every address opens a local H2 file named after the service.
        // Oracle would connect to the listener the address names.
        String service = a.startsWith("(") ? (m.find() ? m.group(2) : "")
                : a.contains("/") ? a.substring(a.indexOf('/') + 1).replaceFirst("[:/].*$", "")
                : parts.length >= 3 ? parts[2] : parts.length == 1 ? parts[0] : "";
        service = service.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9._-]", "_");
        return service.isEmpty() ? "default" : service;
    }

    /**
     * The connect string of a net service name (an address without ':', '/' or '(') in the
     * tnsnames.ora of the folder or wallet zip that the connection property oracle.net.tns_admin, or
     * the address's parameter TNS_ADMIN or wallet_location, names; any other address as it is.
     */
    static String resolve(String address, Properties info) throws SQLException {
        Matcher parameter = Pattern.compile("(?i)[?&](?:TNS_ADMIN|wallet_location)=([^&]+)").matcher(address);
        String folder = info.getProperty("oracle.net.tns_admin", parameter.find() ? parameter.group(1) : null);
        String alias = address.replaceFirst("\\?.*$", "").strip();
        if (folder == null || alias.matches(".*[:/(].*")) {
            return address;
        }
        Path location = Path.of(folder);
        String tnsnames = "";
        try {
            if (Files.isDirectory(location)) {
                tnsnames = Files.readString(location.resolve("tnsnames.ora"));
            } else {
                try (ZipFile zip = new ZipFile(location.toFile())) {
                    ZipEntry entry = zip.stream().filter(e -> e.getName().matches("(.*/)?tnsnames\\.ora")).findFirst().orElse(null);
                    tnsnames = entry == null ? "" : new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        } catch (IOException e) {
            // no tnsnames.ora to read: the alias is not found
        }
        Matcher entry = Pattern.compile("(?im)^\\s*" + Pattern.quote(alias) + "\\s*=\\s*").matcher(tnsnames);
        if (!entry.find()) {
            throw new SQLException("ORA-12154: the net service name " + alias + " is not in the tnsnames.ora of " + location,
                    "08001", 12154);
        }
        String descriptor = tnsnames.substring(entry.end());
        return descriptor.startsWith("(") ? descriptor : descriptor.lines().findFirst().orElse("");
    }

    static Connection open(String service, String user, String password) throws SQLException {
        return open(service, user, password, false);
    }

    /**
     * Opens (first creating) the database of a service as the user; its scripts run first.
     * @param key whether the password is the key the stand-in keeps of it (hex)
     */
    static Connection open(String service, String user, String password, boolean key) throws SQLException {
        Path dir = Path.of(System.getProperty(DIR_PROPERTY,
                System.getProperty("user.home") + "/.dbtools/standin")).toAbsolutePath();
        Properties p = new Properties();
        p.setProperty("user", user);
        p.setProperty("password", password);
        p.setProperty("PASSWORD_HASH", String.valueOf(key));
        Connection h2 = null;
        try {
            Files.createDirectories(dir);
            if (user.isEmpty()) {
                throw new SQLException("no user name", "28000", 28000);
            }
            h2 = org.h2.Driver.load().connect("jdbc:h2:file:" + dir.resolve(service) + ";MODE=Oracle"
                    + ";AUTO_SERVER=TRUE;DEFAULT_NULL_ORDERING=HIGH;NON_KEYWORDS=" + NON_KEYWORDS, p);
            prepare(h2, h2.getMetaData().getUserName());
            return h2;
        } catch (IOException e) {
            throw new SQLException("Cannot create the stand-in database folder " + dir, e);
        } catch (SQLException e) {
            if (h2 != null) {
                h2.close();
            }
            throw translate(e);
        }
    }

    /** Runs the schema scripts not yet run, then makes the user's schema (if any) current. */
    private static void prepare(Connection h2, String user) throws SQLException {
        runScripts(h2, user);
        try (Statement s = h2.createStatement();
                ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = "
                        + Sql.literal(user))) {
            rs.next();
            s.execute("SET SCHEMA " + (rs.getInt(1) > 0 ? Sql.quote(user) : "PUBLIC"));
            s.execute("SET SCHEMA_SEARCH_PATH SYS, PUBLIC");
        }
    }

    private static synchronized void runScripts(Connection h2, String user) throws SQLException {
        try (Statement s = h2.createStatement()) {
            s.execute("CREATE SCHEMA IF NOT EXISTS SYS");
            s.execute("CREATE TABLE IF NOT EXISTS SYS.STANDIN_SCRIPTS(NAME VARCHAR(1000) PRIMARY KEY)");
            Set<String> done = new HashSet<>();
            try (ResultSet rs = s.executeQuery("SELECT NAME FROM SYS.STANDIN_SCRIPTS")) {
                while (rs.next()) {
                    done.add(rs.getString(1));
                }
            }
            for (String script : scripts()) {
                if (!done.contains(script)) {
                    s.execute("SET SCHEMA SYS");
                    ScriptReader reader = new ScriptReader(new StringReader(read(loader().getResource(script), script)));
                    for (String sql = reader.readStatement(); sql != null; sql = reader.readStatement()) {
                        if (!sql.isBlank()) {
                            Sql.execute(h2, user, sql);
                        }
                    }
                    s.execute("INSERT INTO SYS.STANDIN_SCRIPTS(NAME) VALUES (" + Sql.literal(script) + ")");
                }
            }
        }
    }

    /** The base script, then the scripts every schema list names, in class path order. */
    private static synchronized List<String> scripts() throws SQLException {
        if (scripts == null) {
            Set<String> names = new LinkedHashSet<>(List.of(BASE_SCRIPT));
            try {
                for (URL list : Collections.list(loader().getResources(SCHEMA_LISTS))) {
                    read(list, SCHEMA_LISTS).lines().map(String::strip).filter(l -> !l.isEmpty() && !l.startsWith("#"))
                            .map(l -> l.replaceFirst("^/", "")).forEach(names::add);
                }
            } catch (IOException e) {
                throw new SQLException("Cannot list " + SCHEMA_LISTS, e);
            }
            scripts = new ArrayList<>(names);
        }
        return scripts;
    }

    private static String read(URL resource, String name) throws SQLException {
        if (resource == null) {
            throw new SQLException("Stand-in schema script not found on the class path: " + name);
        }
        try (InputStream in = resource.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new SQLException("Cannot read " + resource, e);
        }
    }

    static ClassLoader loader() {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        return context != null ? context : Standin.class.getClassLoader();
    }

    /** Gives the H2 errors that callers branch on their Oracle error code and message. */
    public static SQLException translate(SQLException e) {
        String text = switch (e.getErrorCode()) {
            case 28000 -> "ORA-01017: invalid username/password; logon denied";
            case 42102, 42103, 42104, 90079 -> "ORA-00942: table or view does not exist";
            case 42122 -> "ORA-00904: invalid identifier";
            case 42101 -> "ORA-00955: name is already used by an existing object";
            case 90040, 90096 -> "ORA-01031: insufficient privileges";
            case 23505 -> "ORA-00001: unique constraint violated";
            case 90032 -> "ORA-01918: user does not exist";
            case 90033 -> "ORA-01920: user name conflicts with another user or role name";
            default -> null;
        };
        // Other H2 errors pass through with H2's codes and messages, whereas the Oracle driver
        // reports an ORA- code for every server error.
        if (text == null) {
            return e;
        }
        String message = text + "\n(H2: " + e.getMessage() + ")";
        int code = Integer.parseInt(text.substring(4, 9));
        return e instanceof SQLIntegrityConstraintViolationException
                ? new SQLIntegrityConstraintViolationException(message, e.getSQLState(), code, e)
                : e instanceof SQLSyntaxErrorException ? new SQLSyntaxErrorException(message, e.getSQLState(), code, e)
                : new SQLException(message, e.getSQLState(), code, e);
    }
}
