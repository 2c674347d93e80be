package oracle.dbtools.raptor.newscriptrunner;

import java.io.OutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.raptor.newscriptrunner.commands.Messages;

/**
 * Runs a script. SQL statements end with ";" or a line holding only "/"; PL/SQL blocks (DECLARE,
 * BEGIN, CREATE FUNCTION ...) end with a "/" line; both run over the connection. Any other line is
 * a command for the registered {@link CommandListener}s. Every statement and command goes through
 * the listeners' beginEvent and endEvent. Sets the context property {@code sqldev.error} to whether
 * a statement failed, and {@code sqldev.last.err.message.forsqlcode} to the last failure's message;
 * a command no listener takes is only reported. After {@code WHENEVER SQLERROR EXIT [...] [ROLLBACK]}
 * in the script, its first failing statement ends the script (rolling back with ROLLBACK), unless
 * {@code WHENEVER SQLERROR CONTINUE} came in between.
 */
public class ScriptExecutor {
    /**
     * Matched against a statement's first line. Such a block ends only at a "/" line, since ";"
     * occurs inside it.
     */
    private static final Pattern PLSQL = Pattern.compile("(?is)(declare|begin|create\\s+(or\\s+replace\\s+)?"
            + "((editionable|noneditionable)\\s+)?(function|procedure|package|trigger|type|library))\\b.*");
    /**
     * First words that make a line SQL; any other line is a command.
     */
    private static final Set<String> SQL = Set.of("select", "with", "insert", "update", "delete", "merge",
            "create", "alter", "drop", "truncate", "grant", "revoke", "comment", "commit", "rollback",
            "savepoint", "lock", "call", "explain", "rename", "purge", "flashback", "analyze", "audit", "noaudit");
    /**
     * Statements whose row count is reported in the feedback.
     */
    private static final Set<String> DML = Set.of("insert", "update", "delete", "merge");
    /**
     * ROLLBACK may follow other words after EXIT, e.g. "WHENEVER SQLERROR EXIT FAILURE ROLLBACK".
     */
    private static final Pattern WHENEVER = Pattern.compile("(?is)whenever\\s+sqlerror\\s+(exit|continue)\\b.*?(\\brollback)?\\s*;?");

    /**
     * COMMAND goes to the listeners; SQL and PLSQL run over the connection.
     */
    private enum Kind { COMMAND, SQL, PLSQL }

    private final String script;
    private final Connection conn;
    /**
     * A fresh context unless the caller shares one, as Prompt does to keep settings between
     * statements.
     */
    private ScriptRunnerContext ctx = new ScriptRunnerContext();
    private OutputStream out;
    /** Whether a failing statement ends the script, whether it rolls back first, and whether the last one failed. */
    private boolean exitOnError;
    private boolean rollbackOnError;
    private boolean failed;

    public ScriptExecutor(String script, Connection conn) {
        this.script = script;
        this.conn = conn;
    }

    public void setScriptRunnerContext(ScriptRunnerContext ctx) {
        this.ctx = ctx;
    }

    public ScriptRunnerContext getScriptRunnerContext() {
        return ctx;
    }

    /** Where the output goes; without it, to the context's output. */
    public void setOut(OutputStream out) {
        this.out = out;
    }

    public void run() {
        // Made current before any listener runs, so listeners find this context.
        ScriptRunnerContext.setCurrentContext(ctx);
        if (out != null) {
            ctx.setOutputStream(out);
        }
        // Reset at the start of each run; a later success never clears it again.
        ctx.putProperty("sqldev.error", false);
        Splitter splitter = new Splitter(script);
        List<CommandListener> listeners = new ArrayList<>();
        // Listeners are loaded afresh on each run and asked in ServiceLoader's order.
        ServiceLoader.load(CommandListener.class).forEach(listeners::add);
        for (int i = 0; i < splitter.texts.size(); i++) {
            execute(listeners, splitter.kinds.get(i), splitter.texts.get(i));
            // Stops before the next statement once a failure meets WHENEVER SQLERROR EXIT.
            if (endsOnFailure()) {
                return;
            }
        }
        // A statement left unfinished at the end still runs, e.g. "select 1 from dual" without ";"
        // or a block without its "/".
        if (splitter.kind != null) {
            execute(listeners, splitter.kind, splitter.pending.toString().strip());
            // Only for the rollback, since nothing follows.
            endsOnFailure();
        }
    }

    /** Whether the last statement failed under WHENEVER SQLERROR EXIT; it then rolls back when asked to. */
    private boolean endsOnFailure() {
        if (!failed || !exitOnError) {
            return false;
        }
        // Without a connection there is nothing to roll back; a rollback failure is only written,
        // and the script still ends.
        if (rollbackOnError && conn != null) {
            try {
                conn.rollback();
            } catch (SQLException e) {
                ctx.writeln(e.getMessage());
            }
        }
        return true;
    }

    /** Whether the text ends where a statement or command ends, so nothing of it is left waiting. */
    static boolean isComplete(String text) {
        // Prompt runs its buffer once this holds: "select 1" is incomplete, while "select 1;" and
        // a blank line are complete.
        return new Splitter(text).kind == null;
    }

    private void execute(List<CommandListener> listeners, Kind kind, String text) {
        Command cmd = new Command(text);
        // Reset for each statement, so only the latest failure can end the script.
        failed = false;
        try {
            listeners.forEach(listener -> listener.beginEvent(conn, ctx, cmd));
            if (kind != Kind.COMMAND) {
                runSql(kind, text);
            } else if (!whenever(text) && listeners.stream().noneMatch(listener -> listener.handleEvent(conn, ctx, cmd))) {
                // Names only the first word of the unknown command.
                ctx.writeln(Messages.format("UNKNOWN_COMMAND", text.split("\\s+")[0]));
            }
            listeners.forEach(listener -> listener.endEvent(conn, ctx, cmd));
        } catch (RuntimeException e) {
            ctx.writeln(String.valueOf(e.getMessage()));
        }
    }

    /** Takes WHENEVER SQLERROR EXIT|CONTINUE. */
    private boolean whenever(String text) {
        Matcher m = WHENEVER.matcher(text);
        if (m.matches()) {
            exitOnError = m.group(1).equalsIgnoreCase("exit");
            // ROLLBACK counts only with EXIT; CONTINUE clears both settings.
            rollbackOnError = exitOnError && m.group(2) != null;
        }
        return m.matches();
    }

    private void runSql(Kind kind, String sql) {
        // Without a connection every statement fails, which ends the script under WHENEVER
        // SQLERROR EXIT.
        if (conn == null) {
            error(Messages.getString("NOT_CONNECTED"));
            return;
        }
        try (Statement statement = conn.createStatement()) {
            String verb = sql.split("\\s+")[0].toLowerCase();
            // True means a result set; otherwise there is an update count or nothing.
            if (statement.execute(sql)) {
                print(statement.getResultSet());
            } else if (kind == Kind.PLSQL) {
                feedback(-1, Messages.getString("PLSQL_DONE"));
            } else if (DML.contains(verb)) {
                int rows = statement.getUpdateCount();
                // The rows go in both as a number and as text. A trailing "e" becomes "ed": update
                // gives updated, insert gives inserted.
                feedback(-1, Messages.format("ROWS_DONE", rows, String.valueOf(rows), verb.replaceFirst("e?$", "ed")));
            } else {
                feedback(-1, Messages.getString("STATEMENT_DONE"));
            }
        } catch (SQLException e) {
            error(e.getMessage());
        }
    }

    /** The rows under their column labels, each column as wide as its widest value, unless FEEDBACK is ONLY. */
    private void print(ResultSet rs) throws SQLException {
        int columns = rs.getMetaData().getColumnCount();
        List<String[]> table = new ArrayList<>();
        String[] header = new String[columns];
        for (int i = 0; i < columns; i++) {
            header[i] = rs.getMetaData().getColumnLabel(i + 1);
        }
        table.add(header);
        while (rs.next()) {
            String[] row = new String[columns];
            for (int i = 0; i < columns; i++) {
                // SQL NULL prints as an empty cell.
                row[i] = Objects.toString(rs.getString(i + 1), "");
            }
            table.add(row);
        }
        int count = table.size() - 1;
        // With no rows there is no table, only feedback; FEEDBACK ONLY (-3) prints just the count.
        if (count > 0 && ctx.getFeedback() != -3) {
            int[] widths = new int[columns];
            // The width starts at 1, so every column gets at least one dash and a positive format
            // width.
            Arrays.fill(widths, 1);
            table.forEach(row -> {
                for (int i = 0; i < columns; i++) {
                    widths[i] = Math.max(widths[i], row[i].length());
                }
            });
            // The dash row is inserted under the header at index 1, once all the widths are known.
            table.add(1, Arrays.stream(widths).mapToObj("-"::repeat).toArray(String[]::new));
            for (String[] row : table) {
                StringBuilder line = new StringBuilder();
                for (int i = 0; i < columns; i++) {
                    // Left-justified with one space after each column; the line's trailing spaces
                    // are stripped below.
                    line.append(String.format("%-" + widths[i] + "s ", row[i]));
                }
                ctx.writeln(line.toString().stripTrailing());
            }
        }
        // Passes the real row count, so with FEEDBACK 5 a 3-row query writes no message and a
        // 5-row one does.
        feedback(count, Messages.format("ROWS_SELECTED", count, String.valueOf(count)));
    }

    /**
     * Writes the message as FEEDBACK says: never when OFF (-2 or 0); for a query that returned rows,
     * when ON (-1), ONLY (-3) or at least n rows; for any other statement (rows -1), always.
     */
    private void feedback(int rows, String message) {
        int feedback = ctx.getFeedback();
        // With FEEDBACK 5: 3 rows print nothing, 5 rows print the message, and rows -1 always
        // prints.
        if (feedback != -2 && feedback != 0 && (feedback < 0 || rows < 0 || rows >= feedback)) {
            ctx.writeln(message);
        }
    }

    private void error(String message) {
        // Marks the statement failed for WHENEVER; the context flag then stays true for the rest
        // of the run.
        failed = true;
        ctx.putProperty("sqldev.error", true);
        ctx.putProperty("sqldev.last.err.message.forsqlcode", message);
        ctx.writeln(message);
    }

    /** Splits a script into statements and commands; an unfinished statement is left pending. */
    private static final class Splitter {
        final List<Kind> kinds = new ArrayList<>();
        final List<String> texts = new ArrayList<>();
        final StringBuilder pending = new StringBuilder();
        Kind kind;

        Splitter(String script) {
            // \R splits on any line break, \r\n included.
            for (String line : script.split("\\R")) {
                String text = line.strip();
                // Blank lines and "--" lines are skipped only between statements; inside one they
                // are kept.
                if (kind == null && (text.isEmpty() || text.startsWith("--"))) {
                    continue;
                }
                // "/" ends any pending statement, even SQL without ";"; with nothing pending it
                // adds nothing.
                if (text.equals("/")) {
                    finish(pending.toString());
                    continue;
                }
                if (kind == null) {
                    // The first word is cut at a space, ";" or "(", so "commit;" gives commit.
                    String word = text.split("[\\s;(]+")[0].toLowerCase();
                    // PLSQL is tested first, because "create function" also starts with SQL's
                    // "create".
                    kind = PLSQL.matcher(text).matches() ? Kind.PLSQL : SQL.contains(word) ? Kind.SQL : Kind.COMMAND;
                }
                pending.append(line).append('\n');
                // A command is always one line.
                if (kind == Kind.COMMAND) {
                    finish(text);
                } else if (kind == Kind.SQL && text.endsWith(";")) {
                    String sql = pending.toString().strip();
                    // Drops the final ";": "select 1\nfrom dual;" runs as "select 1\nfrom dual".
                    finish(sql.substring(0, sql.length() - 1));
                }
            }
        }

        /**
         * Always clears kind and the pending text, so a later "/" with nothing pending adds
         * nothing.
         */
        private void finish(String text) {
            if (kind != null) {
                kinds.add(kind);
                texts.add(text.strip());
            }
            kind = null;
            pending.setLength(0);
        }
    }

    private static final class Command implements ISQLCommand {
        private final String sql;
        /**
         * A map per command, so properties never carry over to the next command.
         */
        private final Map<String, Object> properties = new HashMap<>();

        Command(String sql) {
            this.sql = sql;
        }

        @Override
        public String getSql() {
            return sql;
        }

        @Override
        public String getSQLOrig() {
            return sql;
        }

        @Override
        public Object getProperty(String key) {
            return properties.get(key);
        }

        @Override
        public void setProperty(String key, Object value) {
            properties.put(key, value);
        }
    }
}
