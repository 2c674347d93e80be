package oracle.dbtools.raptor.newscriptrunner.commands;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Gives the script line that restores one setting; STORE SET writes these lines to a file.
 * Implementations are registered for {@link java.util.ServiceLoader}.
 */
public interface IStoreCommand {
    /**
     * One complete line, written to the file as returned.
     */
    String getStoreCommand(ScriptRunnerContext ctx);
}
