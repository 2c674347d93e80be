package oracle.dbtools.raptor.newscriptrunner.commands.settings;

import java.sql.Connection;

import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Bundles the runtime context, connection and current command handed to EventsHandler predicates
 * and handlers.
 */
public class SettingsContext {
    /**
     * The script runner context holding the I/O <code>callbacks</code>, all the state variables, etc.
     */
    private final ScriptRunnerContext ctx;
    /**
     * The SQL connection
     */
    private final Connection conn;
    /**
     * The command that is being processed.
     */
    private final ISQLCommand cmd;

    /**
     * Base constructor.
     * @param conn SQL connection.
     * @param ctx <code>ScriptRunnerContext</code> object
     * @param cmd the command instance
     */
    private SettingsContext(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd){
        this.ctx = ctx;
        this.conn = conn;
        this.cmd = cmd;
    }
    /**
     * Factory method.
     * @param conn SQL connection.
     * @param ctx <code>ScriptRunnerContext</code> object
     * @param cmd the command instance
     */
    public static SettingsContext of(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        // No arguments are checked; each getter returns exactly what was passed, including null.
        return new SettingsContext(conn, ctx, cmd);
    }

    /**
     * Accessor to the ScriptRunnerContext object
     * @return <code>ScriptRunnerContext</code> object.
     */
    public ScriptRunnerContext getScriptRunnerContext() {
        return ctx;
    }

    /**
     * Accessor to the SQL connection
     * @return the SQL connection
     */
    public Connection getConnection() {
        return conn;
    }

    /**
     * the command, now in the process of being run.
     * @return the command
     */
    public ISQLCommand getCommand(){
        return cmd;
    }
}
