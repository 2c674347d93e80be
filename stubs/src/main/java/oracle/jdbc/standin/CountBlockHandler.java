// Stand-in for the PL/SQL engine of an Oracle database: runs blocks that only count rows.
package oracle.jdbc.standin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs a block made of declarations, {@code select count(*) into v from ...;} queries and
 * {@code ? := sign(v);} assignments, such as the schema checks. A declaration may take an IN bind
 * ({@code v type := ?;}) or the session user ({@code sys_context('USERENV', 'SESSION_USER')}). Binds
 * are numbered in the order they stand in the text; each query runs on H2 with the block's
 * variables as parameters.
 */
public class CountBlockHandler implements PlsqlHandler {
    private static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
    private static final Pattern BLOCK = Pattern.compile("\\s*declare\\s+(.*?)\\bbegin\\b(.*)\\bend\\s*;?\\s*", FLAGS);
    private static final Pattern DECLARATION = Pattern.compile("(\\w+)\\s+[^:;]*?(:=\\s*(.*))?", FLAGS);
    private static final Pattern COUNT = Pattern.compile("select\\s+count\\(\\*\\)\\s+into\\s+(\\w+)\\s+(from\\s.*)", FLAGS);
    private static final Pattern SIGN = Pattern.compile("\\?\\s*:=\\s*sign\\((\\w+)\\)", FLAGS);
    private static final Pattern SESSION_USER = Pattern.compile("sys_context\\(\\s*'USERENV'\\s*,\\s*'SESSION_USER'\\s*\\)", FLAGS);

    @Override
    public boolean handles(String sql) {
        Matcher block = BLOCK.matcher(strip(sql));
        if (!block.matches()) {
            return false;
        }
        for (String statement : statements(block.group(2))) {
            if (!COUNT.matcher(statement).matches() && !SIGN.matcher(statement).matches()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void call(String sql, Connection connection, String user, Map<Integer, Object> in, Map<Integer, Object> out)
            throws SQLException {
        Matcher block = BLOCK.matcher(strip(sql));
        block.matches();
        Map<String, Object> variables = new HashMap<>();
        int position = 0;
        for (String declaration : statements(block.group(1))) {
            Matcher matcher = DECLARATION.matcher(declaration);
            if (matcher.matches()) {
                String initial = matcher.group(3) == null ? "" : matcher.group(3).trim();
                Object value = null;
                if (initial.equals("?")) {
                    value = in.get(++position);
                } else if (SESSION_USER.matcher(initial).matches()) {
                    value = user;
                }
                // A declared default other than ? or the session user, such as := 0, is dropped
                // and the variable starts null, whereas PL/SQL would assign that value.
                variables.put(matcher.group(1).toLowerCase(), value);
            }
        }
        for (String statement : statements(block.group(2))) {
            Matcher count = COUNT.matcher(statement);
            if (count.matches()) {
                variables.put(count.group(1).toLowerCase(), count(connection, count.group(2), variables));
            } else {
                Matcher sign = SIGN.matcher(statement);
                sign.matches();
                out.put(++position, Long.signum(((Number) variables.get(sign.group(1).toLowerCase())).longValue()));
            }
        }
    }

    private static long count(Connection connection, String from, Map<String, Object> variables) throws SQLException {
        List<Object> parameters = new ArrayList<>();
        Matcher word = Pattern.compile("'[^']*'|\\b\\w+\\b").matcher(from);
        StringBuilder query = new StringBuilder("select count(*) ");
        while (word.find()) {
            String name = word.group().toLowerCase();
            // Any word in the query that matches a variable name becomes a bind, even a column
            // with that name, which PL/SQL would resolve to the column first.
            boolean variable = variables.containsKey(name) && !word.group().startsWith("'");
            word.appendReplacement(query, variable ? "?" : Matcher.quoteReplacement(word.group()));
            if (variable) {
                parameters.add(variables.get(name));
            }
        }
        word.appendTail(query);
        try (PreparedStatement statement = connection.prepareStatement(query.toString())) {
            for (int i = 0; i < parameters.size(); i++) {
                statement.setObject(i + 1, parameters.get(i));
            }
            try (ResultSet rows = statement.executeQuery()) {
                rows.next();
                return rows.getLong(1);
            }
        }
    }

    private static String strip(String sql) {
        // This also cuts -- to the end of the line inside a quoted literal, where Oracle keeps it
        // as text.
        return sql.replaceAll("--[^\\n]*", " ");
    }

    private static List<String> statements(String text) {
        List<String> statements = new ArrayList<>();
        for (String statement : text.split(";")) {
            if (!statement.isBlank()) {
                statements.add(statement.trim());
            }
        }
        return statements;
    }
}
