/*
 * Handles STORE SET: it matches the command text, collects the store lines from StoreRegistry and
 * writes them to the named file, one line each. StoreRegistry leaves out commands restricted at
 * the session's level. Success or failure is then reported through the context.
 */
package oracle.dbtools.raptor.newscriptrunner.commands;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * {@code STORE SET file}: writes the line of each {@link IStoreCommand} to the file, replacing it,
 * so that running the file restores the settings.
 */
public class StoreSetCommand extends CommandListener {
    /**
     * The whole text must match, ignoring case. The file name is one run of non-space characters,
     * so "Store Set a.sql " gives a.sql, and a name with spaces does not match at all.
     */
    private static final Pattern STORE_SET = Pattern.compile("(?i)\\s*store\\s+set\\s+(\\S+)\\s*");

    @Override
    public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    }

    @Override
    public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        Matcher m = STORE_SET.matcher(cmd.getSql());
        // Any other text is left unhandled by returning false.
        if (!m.matches()) {
            return false;
        }
        try {
            // With no open options, Files.write creates the file or truncates an existing one.
            Files.write(Paths.get(m.group(1)), StoreRegistry.getStoreCommands(ctx));
            ctx.writeln(Messages.format("STORE_WROTE", m.group(1)));
        } catch (IOException e) {
            ctx.writeln(Messages.format("STORE_FAILED", m.group(1), e.getMessage()));
        }
        // The command counts as handled whether or not the write succeeded.
        return true;
    }

    @Override
    public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    }
}
