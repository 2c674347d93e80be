// Stand-in for an app platform's import API (demo_import.*, the calls an .apx import script makes) and for the
// script's error handler: applications are recorded in the plain tables of app-import.sql.
package oracle.jdbc.standin.appimport;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.standin.PlsqlHandler;
import oracle.jdbc.standin.Standin;

/**
 * Runs the statements of a block that calls {@code demo_import}, one after another:
 * {@code l_source := '...';}, {@code [? :=] demo_import.name[(p_x => value, ...)];} and {@code null;}.
 * Values are literals, {@code null}, {@code ?} binds (numbered in text order) and lines joined by
 * {@code wwv_flow_string.join[_clob](wwv_flow_t_varchar2(...))}. The calls:
 * <ul>
 * <li>{@code set_<key>(p_value => v)}, {@code get_<key>}, {@code clear_all}: values the session keeps for
 * the next import (workspace_id, application_id, name, ...);
 * <li>{@code begin(p_workspace_id, p_app_id)}: starts an import into the workspace and application given or
 * set in the session, removing the application's rows;
 * <li>{@code create_<kind>(p_x => v, ...)}: inserts a row of DEMO_&lt;KIND&gt;S, column X taking v, with the
 * application's id (and, for an application, its workspace's id);
 * <li>{@code finish}; {@code export_application(p_application_id)}: a script of such calls that
 * recreates the application, or ORA-01403 when it is not installed.
 * </ul>
 * In a block with the import script's error handler, a failing statement raises ORA-20999 with the
 * handler's {@code <<IMPORT-ERROR>>} JSON: the source (file, line, column, component) that the last
 * {@code l_source} named and the error.
 */
public class AppImportHandler implements PlsqlHandler {
    private static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
    private static final Pattern BODY = Pattern.compile("\\s*(declare\\b.*?)?\\bbegin\\b(.*)", FLAGS);
    private static final Pattern CALL = Pattern.compile("(\\?\\s*:=\\s*)?demo_import\\.(\\w+)\\s*(\\((.*)\\))?", FLAGS);
    private static final Pattern SOURCE = Pattern.compile("l_source\\s*:=\\s*(.*)", FLAGS);
    private static final Pattern ARGUMENT = Pattern.compile("\\s*(\\w+)\\s*=>(.*)", FLAGS);
    private static final Pattern FUNCTION = Pattern.compile("([\\w.]+)\\s*\\((.*)\\)", FLAGS);
    private static final Pattern LITERAL = Pattern.compile("'(?:[^']|'')*'");
    private static final Pattern LOCATION = Pattern.compile("([^:]*):([^:]*):([^:]*):(.*)", Pattern.DOTALL);
    private static final String MARKER = "<<IMPORT-ERROR>>";
    /** The kinds of rows, in the order an export creates them. */
    private static final List<String> KINDS = List.of("application", "page", "region", "item");
    private static final Map<Connection, Map<String, Object>> SESSIONS = Collections.synchronizedMap(new WeakHashMap<>());

    @Override
    public boolean handles(String sql) {
        return sql.toLowerCase(Locale.ROOT).contains("demo_import.");
    }

    @Override
    public void call(String sql, Connection connection, String user, Map<Integer, Object> in, Map<Integer, Object> out)
            throws SQLException {
        Map<String, Object> session = SESSIONS.computeIfAbsent(connection, c -> new HashMap<>());
        Matcher body = BODY.matcher(sql);
        int[] position = {0};
        String source = null;
        for (String statement : split(body.matches() ? body.group(2) : sql, ';')) {
            String text = statement.strip();
            String word = text.split("\\s+")[0].toLowerCase(Locale.ROOT);
            // The first top-level statement that begins with exception or end ends the whole block
            // here, so nothing after it runs, including a nested block's end or any code in the
            // handler; Oracle would run the handler only when an error is raised.
            if (word.equals("exception") || word.equals("end")) {
                return;
            }
            try {
                Matcher m;
                if ((m = SOURCE.matcher(text)).matches()) {
                    source = (String) value(m.group(1), in, position);
                } else if ((m = CALL.matcher(text)).matches()) {
                    int result = m.group(1) == null ? 0 : ++position[0];
                    Map<String, Object> arguments = new LinkedHashMap<>();
                    for (String argument : m.group(4) == null || m.group(4).isBlank() ? List.<String>of() : split(m.group(4), ',')) {
                        Matcher a = ARGUMENT.matcher(argument);
                        if (!a.matches()) {
                            throw new SQLException("PLS-00306: wrong arguments in call to " + m.group(2), "65000", 306);
                        }
                        arguments.put(a.group(1).toLowerCase(Locale.ROOT), value(a.group(2), in, position));
                    }
                    Object value = run(m.group(2).toLowerCase(Locale.ROOT), arguments, connection, session);
                    if (result > 0) {
                        out.put(result, value);
                    }
                } else if (!text.isEmpty() && !word.equals("null")) {
                    // Any other PL/SQL statement fails here, such as an assignment to a variable
                    // other than l_source, a call to another package or a control statement, where
                    // Oracle would run it.
                    throw new SQLException("The stand-in cannot run: " + text);
                }
            } catch (SQLException e) {
                throw sql.contains(MARKER) ? importError(source, Standin.translate(e)) : e;
            }
        }
    }

    private static Object run(String name, Map<String, Object> arguments, Connection h2, Map<String, Object> session)
            throws SQLException {
        if (name.startsWith("set_")) {
            session.put(name.substring(4), arguments.get("p_value"));
        } else if (name.startsWith("get_")) {
            return session.get(name.substring(4));
        } else if (name.equals("clear_all")) {
            session.clear();
        } else if (name.equals("begin")) {
            begin(arguments, h2, session);
        } else if (name.startsWith("create_")) {
            String kind = name.substring(7);
            Map<String, Object> columns = new LinkedHashMap<>();
            columns.put("APPLICATION_ID", session.get("application_id"));
            if (kind.equals("application")) {
                columns.put("WORKSPACE_ID", session.get("workspace_id"));
            }
            arguments.forEach((argument, value) -> columns.put(argument.replaceFirst("^p_", "").toUpperCase(Locale.ROOT), value));
            update(h2, "INSERT INTO DEMO_" + kind.toUpperCase(Locale.ROOT) + "S(" + String.join(", ", columns.keySet())
                    + ") VALUES (" + "?, ".repeat(columns.size() - 1) + "?)", columns.values().toArray());
        } else if (name.equals("export_application")) {
            return export(h2, arguments.get("p_application_id"));
        } else if (!name.equals("finish")) {
            throw new SQLException("PLS-00302: component '" + name.toUpperCase(Locale.ROOT) + "' must be declared", "65000", 302);
        }
        return null;
    }

    private static void begin(Map<String, Object> arguments, Connection h2, Map<String, Object> session) throws SQLException {
        if (arguments.get("p_workspace_id") != null) {
            session.put("workspace_id", arguments.get("p_workspace_id"));
        }
        if (arguments.get("p_app_id") != null) {
            session.put("application_id", arguments.get("p_app_id"));
        }
        if (session.get("workspace_id") == null || session.get("application_id") == null) {
            throw new SQLException("ORA-20001: The import has no workspace or application id: set them first.", "72000", 20001);
        }
        for (int i = KINDS.size() - 1; i >= 0; i--) {
            update(h2, "DELETE FROM DEMO_" + KINDS.get(i).toUpperCase(Locale.ROOT) + "S WHERE APPLICATION_ID = ?",
                    session.get("application_id"));
        }
    }

    private static String export(Connection h2, Object applicationId) throws SQLException {
        StringBuilder script = new StringBuilder("begin\n");
        for (String kind : KINDS) {
            try (PreparedStatement query = h2.prepareStatement(
                    "SELECT * FROM DEMO_" + kind.toUpperCase(Locale.ROOT) + "S WHERE APPLICATION_ID = ?")) {
                query.setObject(1, applicationId);
                try (ResultSet rows = query.executeQuery()) {
                    boolean any = false;
                    while (rows.next()) {
                        List<String> arguments = new ArrayList<>();
                        for (int i = 1; i <= rows.getMetaData().getColumnCount(); i++) {
                            String column = rows.getMetaData().getColumnLabel(i);
                            if (column.equals("WORKSPACE_ID")) {
                                script.append("demo_import.begin(p_workspace_id => ").append(rows.getString(i))
                                        .append(", p_app_id => ").append(rows.getString(1)).append(");\n");
                            } else if (!column.equals("APPLICATION_ID")) {
                                Object value = rows.getObject(i);
                                arguments.add("p_" + column.toLowerCase(Locale.ROOT) + " => " + (value == null ? "null"
                                        : value instanceof BigDecimal n ? n.toPlainString()
                                        : "'" + rows.getString(i).replace("'", "''") + "'"));
                            }
                        }
                        script.append("demo_import.create_").append(kind).append('(').append(String.join(", ", arguments))
                                .append(");\n");
                        any = true;
                    }
                    if (!any && kind.equals("application")) {
                        throw new SQLException("ORA-01403: no data found", "02000", 1403);
                    }
                }
            }
        }
        return script.append("demo_import.finish;\nend;\n/\n").toString();
    }

    private static void update(Connection h2, String sql, Object... values) throws SQLException {
        try (PreparedStatement statement = h2.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            statement.executeUpdate();
        }
    }

    /** A literal, null, a ? bind, or lines joined by wwv_flow_string.join[_clob](wwv_flow_t_varchar2(...)). */
    private static Object value(String expression, Map<Integer, Object> in, int[] position) throws SQLException {
        String e = expression.strip();
        Matcher f = FUNCTION.matcher(e);
        if (e.equalsIgnoreCase("null")) {
            return null;
        } else if (e.equals("?")) {
            return in.get(++position[0]);
        } else if (LITERAL.matcher(e).matches()) {
            return e.substring(1, e.length() - 1).replace("''", "'");
        } else if (e.matches("-?[0-9]+(\\.[0-9]+)?")) {
            return new BigDecimal(e);
        } else if (f.matches() && f.group(1).toLowerCase(Locale.ROOT).matches("wwv_flow_string\\.join(_clob)?")) {
            return value(f.group(2), in, position);
        } else if (f.matches() && f.group(1).equalsIgnoreCase("wwv_flow_t_varchar2")) {
            List<String> lines = new ArrayList<>();
            for (String line : split(f.group(2), ',')) {
                lines.add((String) value(line, in, position));
            }
            return String.join("\n", lines);
        }
        throw new SQLException("The stand-in cannot evaluate: " + e);
    }

    /** The text's parts between separators that stand outside quotes and parentheses. */
    private static List<String> split(String text, char separator) {
        List<String> parts = new ArrayList<>();
        boolean quoted = false;
        int depth = 0;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && (c == '(' || c == ')')) {
                depth += c == '(' ? 1 : -1;
            } else if (!quoted && depth == 0 && c == separator) {
                parts.add(text.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(text.substring(start));
        return parts;
    }

    /** The error as the import script's handler raises it. */
    private static SQLException importError(String source, SQLException e) {
        StringBuilder json = new StringBuilder("{");
        Matcher m = LOCATION.matcher(source == null ? "" : source);
        if (m.matches()) {
            json.append("\"filename\":\"").append(json(m.group(1))).append("\",\"line\":").append(m.group(2))
                    .append(",\"column\":").append(m.group(3)).append(",\"token\":\"").append(json(m.group(4))).append("\",");
        }
        json.append("\"error\":\"").append(json(String.valueOf(e.getMessage()).lines().findFirst().orElse("")))
                .append("\",\"stack\":[]}");
        return new SQLException("ORA-20999: " + MARKER + json + MARKER, "72000", 20999, e);
    }

    private static String json(String text) {
        StringBuilder escaped = new StringBuilder();
        for (char c : text.toCharArray()) {
            escaped.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return escaped.toString();
    }
}
