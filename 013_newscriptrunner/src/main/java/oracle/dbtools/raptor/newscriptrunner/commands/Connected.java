package oracle.dbtools.raptor.newscriptrunner.commands;

/**
 * A command that may need a database connection.
 */
public interface Connected {
    /**
     * True when the command must have a database connection to run.
     */
    boolean needsConnection();
}
