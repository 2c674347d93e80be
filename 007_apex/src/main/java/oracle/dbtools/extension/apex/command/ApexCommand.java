/*
 * Parses an APEX script command with the options ApexOptions defines and sends its sub-command to
 * an APEXLangHandler holding the connection and context. VALIDATE and GENERATE run with or without
 * a connection; the remaining sub-command, IMPORT, writes a not-connected message when there is
 * none. Expected failures are written to the context instead of propagating.
 */
package oracle.dbtools.extension.apex.command;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.dbtools.extension.apex.core.APEXLangHandler;
import oracle.dbtools.extension.apex.exceptions.ApexQueryException;
import oracle.dbtools.extension.apex.exceptions.AppNotInstalledException;
import oracle.dbtools.extension.apex.help.ApexMessages;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.command.ParsedCommandListener;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;

/**
 * The APEX command of the script runner: VALIDATE and GENERATE run with or without a connection,
 * IMPORT needs one and runs in a transaction of its own (auto-commit off while it runs).
 */
public class ApexCommand extends ParsedCommandListener {

    @Override
    protected Type createType() {
        return ApexOptions.createType();
    }

    @Override
    protected boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd, ParsedCommand parsed) {
        // The handler reads options through the wrapper; connection and context are set before any
        // handler method runs.
        MutableCommand command = new MutableCommand(parsed);
        APEXLangHandler handler = new APEXLangHandler(command);
        handler.setConnection(conn);
        handler.setCtx(ctx);
        Id id = command.getType().getId();
        try {
            if (id == ApexOptions.Symbol.VALIDATE) {
                handler.Validate();
            } else if (id == ApexOptions.Symbol.GENERATE) {
                handler.Generate();
            } else if (conn == null) {
                ctx.writeln(ApexMessages.getString(ApexMessages.NOT_CONNECTED));
            } else {
                // Auto-commit is saved, then turned off so Import's statements form one
                // transaction.
                boolean autoCommit = conn.getAutoCommit();
                conn.setAutoCommit(false);
                try {
                    handler.Import();
                } catch (Exception e) {
                    // Rolls back only when auto-commit was on before; when it was off, the work
                    // stays in the caller's open transaction.
                    if (autoCommit) {
                        conn.rollback();
                    }
                    throw e;
                } finally {
                    // Runs on success and failure alike; by the JDBC rule, switching auto-commit
                    // back on commits a successful import.
                    conn.setAutoCommit(autoCommit);
                }
            }
        } catch (IOException | SQLException | AppNotInstalledException | ApexQueryException e) {
            // Only these checked failures are shown as messages; any other exception propagates.
            ctx.writeln(e.getMessage());
        }
        // true marks the command as handled, even when an error was written.
        return true;
    }

    @Override
    public boolean needsConnection() {
        // false lets the runner call this without a connection; handleEvent checks conn itself.
        return false;
    }

    @Override
    public String getDescription() {
        return ApexMessages.getString(ApexMessages.EXT_DESC);
    }
}
