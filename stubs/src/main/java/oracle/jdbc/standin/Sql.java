// Stand-in for the Oracle SQL H2 cannot run: Oracle-only statements rewritten to H2, PL/SQL passed to handlers.
package oracle.jdbc.standin;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.h2.security.SHA256;

/** Chooses what runs a statement instead of H2: a rewriter (by the leading words) or a PL/SQL handler. */
final class Sql {
    private static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
    private static final Pattern COMMENTS = Pattern.compile("^(\\s+|--[^\\n]*|/\\*.*?\\*/)*", Pattern.DOTALL);
    private static final Pattern BLOCK = Pattern.compile("(begin|declare)\\b|\\{?\\s*(\\?\\s*=\\s*)?call\\b", FLAGS);
    private static final String NAME = "(\"[^\"]+\"|[\\w$#]+)";
    private static final String SECRET = "(\"[^\"]*\"|\\S+)";
    private static final Pattern SET_CONTAINER = Pattern.compile("ALTER\\s+SESSION\\s+SET\\s+CONTAINER\\s*=\\s*" + NAME, FLAGS);
    private static final Map<Pattern, Function<Matcher, List<String>>> REWRITERS = new LinkedHashMap<>();
    private static List<PlsqlHandler> handlers;

    static {
        // Every user created here becomes an H2 admin, and any clauses after the password
        // (tablespace, quota, profile) are dropped. Oracle gives a new user no privileges and
        // applies those clauses.
        rewriter("CREATE\\s+USER\\s+" + NAME + "\\s+IDENTIFIED\\s+BY\\s+" + SECRET + ".*", m -> keep(m, List.of(
                "CREATE USER " + quote(name(m.group(1))) + " PASSWORD " + literal(unquote(m.group(2))) + " ADMIN",
                "CREATE SCHEMA IF NOT EXISTS " + quote(name(m.group(1))) + " AUTHORIZATION " + quote(name(m.group(1))),
                "INSERT INTO SYS.DBA_USERS(USERNAME) VALUES (" + literal(name(m.group(1))) + ")")));
        rewriter("ALTER\\s+USER\\s+" + NAME + "\\s+IDENTIFIED\\s+BY\\s+" + SECRET + ".*", m -> keep(m, List.of(
                "ALTER USER " + quote(name(m.group(1))) + " SET PASSWORD " + literal(unquote(m.group(2))))));
        rewriter("DROP\\s+USER\\s+" + NAME + "(\\s+CASCADE)?", m -> List.of(
                "DROP SCHEMA IF EXISTS " + quote(name(m.group(1))) + (m.group(2) != null ? " CASCADE" : " RESTRICT"),
                "DROP USER " + quote(name(m.group(1))),
                "DELETE FROM SYS.DBA_USERS WHERE USERNAME = " + literal(name(m.group(1))),
                "DELETE FROM SYS.DBA_ROLE_PRIVS WHERE GRANTEE = " + literal(name(m.group(1)))));
        rewriter("GRANT\\s+(.+?)\\s+TO\\s+(.+?)(\\s+(WITH|IDENTIFIED|CONTAINER)\\b.*)?", m -> roles(m, true));
        rewriter("REVOKE\\s+(.+?)\\s+FROM\\s+(.+?)(\\s+CONTAINER\\b.*)?", m -> roles(m, false));
        rewriter("ALTER\\s+SESSION\\s+SET\\s+CURRENT_SCHEMA\\s*=\\s*" + NAME,
                m -> List.of("SET SCHEMA " + quote(name(m.group(1)))));
        // Any other ALTER SESSION or ALTER USER is accepted and does nothing in this stub, where
        // Oracle applies it.
        rewriter("ALTER\\s+(SESSION|USER)\\s.*", m -> List.of());
    }

    private Sql() {
    }

    private static void rewriter(String regex, Function<Matcher, List<String>> rewrite) {
        REWRITERS.put(Pattern.compile(regex, FLAGS), rewrite);
    }

    /** What answers the statement instead of H2: a rewrite or a PL/SQL handler; null when H2 runs it as is. */
    static PlsqlHandler special(String sql) {
        String text = COMMENTS.matcher(sql).replaceFirst("");
        String statement = text.replaceFirst("[\\s;]+$", "");
        for (Map.Entry<Pattern, Function<Matcher, List<String>>> e : REWRITERS.entrySet()) {
            Matcher m = e.getKey().matcher(statement);
            if (m.matches()) {
                return new Rewritten(e.getValue().apply(m));
            }
        }
        return BLOCK.matcher(text).lookingAt()
                ? handlers().stream().filter(h -> h.handles(sql)).findFirst().orElse(null) : null;
    }

    /** The container ALTER SESSION SET CONTAINER = name names (as stored); null for another statement. */
    static String container(String sql) {
        Matcher m = SET_CONTAINER.matcher(COMMENTS.matcher(sql).replaceFirst("").replaceFirst("[\\s;]+$", ""));
        return m.matches() ? name(m.group(1)) : null;
    }

    /** Runs one statement of a schema script as the stand-in runs it for a caller. */
    static void execute(Connection h2, String user, String sql) throws SQLException {
        PlsqlHandler special = special(sql);
        if (special != null) {
            special.call(sql, h2, user, new HashMap<>(), new HashMap<>());
        } else {
            try (Statement s = h2.createStatement()) {
                s.execute(sql);
            }
        }
    }

    private static synchronized List<PlsqlHandler> handlers() {
        if (handlers == null) {
            handlers = new ArrayList<>();
            ServiceLoader.load(PlsqlHandler.class, Standin.loader()).forEach(handlers::add);
        }
        return handlers;
    }

    /**
     * The statements, then those keeping the key H2 logs the user (group 1) in with, made of its password
     * (group 2), for its proxy sessions ({@link Session#openProxy}).
     */
    private static List<String> keep(Matcher m, List<String> statements) {
        String key = HexFormat.of().formatHex(SHA256.getKeyPasswordHash(name(m.group(1)), unquote(m.group(2)).toCharArray()));
        List<String> h2 = new ArrayList<>(statements);
        h2.add("CREATE TABLE IF NOT EXISTS SYS.STANDIN_KEYS(USERNAME VARCHAR(128) PRIMARY KEY, PASSWORD_KEY VARCHAR(64))");
        h2.add("DELETE FROM SYS.STANDIN_KEYS WHERE USERNAME = " + literal(name(m.group(1))));
        h2.add("INSERT INTO SYS.STANDIN_KEYS VALUES (" + literal(name(m.group(1))) + ", " + literal(key) + ")");
        return h2;
    }

    /** Records grants of roles (single words, no ON clause); privileges themselves are not enforced. */
    private static List<String> roles(Matcher m, boolean grant) {
        List<String> h2 = new ArrayList<>();
        // Object privileges (an ON clause) and multi-word system privileges are skipped, so such a
        // GRANT or REVOKE changes nothing here. Oracle applies them.
        for (String role : m.group(1).matches("(?is).*\\sON\\s.*") ? new String[0] : m.group(1).split(",")) {
            for (String grantee : role.strip().matches(NAME) ? m.group(2).split(",") : new String[0]) {
                String values = literal(name(grantee.strip())) + ", " + literal(name(role.strip()));
                h2.add("DELETE FROM SYS.DBA_ROLE_PRIVS WHERE (GRANTEE, GRANTED_ROLE) = (" + values + ")");
                if (grant) {
                    h2.add("INSERT INTO SYS.DBA_ROLE_PRIVS(GRANTEE, GRANTED_ROLE) VALUES (" + values + ")");
                }
            }
        }
        return h2;
    }

    /** An Oracle identifier as stored: quoted ones as written, others upper-case. */
    static String name(String identifier) {
        return identifier.startsWith("\"") ? unquote(identifier) : identifier.toUpperCase(Locale.ROOT);
    }

    static String quote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    static String literal(String value) {
        return "'" + value.replace("'", "''") + "'";
    }

    static String unquote(String s) {
        return s.length() > 1 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
    }

    /** Runs the H2 statements a rewriter gave; leaves a schema it dropped if that was the current one. */
    private static final class Rewritten implements PlsqlHandler {
        private final List<String> statements;

        Rewritten(List<String> statements) {
            this.statements = statements;
        }

        @Override
        public boolean handles(String sql) {
            return true;
        }

        @Override
        public void call(String sql, Connection h2, String user, Map<Integer, Object> in, Map<Integer, Object> out)
                throws SQLException {
            String dropCurrent = "DROP SCHEMA IF EXISTS " + quote(h2.getSchema()) + " ";
            try (Statement s = h2.createStatement()) {
                for (String h2Sql : statements) {
                    s.execute(h2Sql);
                }
                if (statements.stream().anyMatch(h2Sql -> h2Sql.startsWith(dropCurrent))) {
                    s.execute("SET SCHEMA PUBLIC");
                }
            }
        }
    }
}
