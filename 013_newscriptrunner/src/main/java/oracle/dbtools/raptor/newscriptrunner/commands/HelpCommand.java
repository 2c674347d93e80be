/*
 * Handles HELP. With no arguments it lists every registered listener that implements IHelp,
 * showing its upper-cased name padded to ten characters and then its description. With arguments
 * it builds a page name and asks the first IHelp whose name matches the second word. It prints
 * NO_HELP when no command matches or that command gives no page.
 */
package oracle.dbtools.raptor.newscriptrunner.commands;

import java.sql.Connection;
import java.util.Arrays;
import java.util.List;
import java.util.ServiceLoader;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.IHelp;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * {@code HELP} lists the commands that have help; {@code HELP command [topic]} shows the page that
 * command gives for its name followed by the topic, e.g. "SET" + "GLOBAL.FEEDBACK".
 */
public class HelpCommand extends CommandListener {
    @Override
    public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    }

    @Override
    public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        String[] words = cmd.getSql().trim().split("\\s+");
        // Returning false lets the other listeners try any command that does not start with HELP.
        if (!words[0].equalsIgnoreCase("help")) {
            return false;
        }
        // ServiceLoader creates new listener instances here; they are not the ones the executor is
        // running.
        List<IHelp> helps = ServiceLoader.load(CommandListener.class).stream()
                .map(ServiceLoader.Provider::get)
                .filter(IHelp.class::isInstance)
                .map(IHelp.class::cast)
                .toList();
        if (words.length == 1) {
            helps.forEach(help -> ctx.writeln(
                    String.format("%-10s %s", help.getCommand().toUpperCase(), help.getDescription())));
            return true;
        }
        // Words after HELP are joined without spaces, so "help set global.feedback" gives
        // "SETGLOBAL.FEEDBACK".
        String page = String.join("", Arrays.asList(words).subList(1, words.length)).toUpperCase();
        ctx.writeln(helps.stream()
                .filter(help -> help.getCommand().equalsIgnoreCase(words[1]))
                .findFirst()
                .flatMap(help -> help.getHelp(ctx, page))
                .map(String::stripTrailing)
                .orElse(Messages.format("NO_HELP", page)));
        return true;
    }

    @Override
    public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    }
}
