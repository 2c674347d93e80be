package oracle.dbtools.raptor.newscriptrunner;

import java.sql.Connection;

/**
 * A handler of script commands. For each command the runner calls beginEvent on every listener,
 * then handleEvent on each until one returns true, then endEvent on every listener.
 */
public abstract class CommandListener {
    /**
     * Called for every command, handled or not, before any handleEvent.
     */
    public abstract void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd);

    /** @return true when this listener has handled the command */
    public abstract boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd);

    /**
     * Called even when no listener handled the command.
     */
    public abstract void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd);
}
