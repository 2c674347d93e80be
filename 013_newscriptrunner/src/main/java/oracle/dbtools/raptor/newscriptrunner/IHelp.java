package oracle.dbtools.raptor.newscriptrunner;

import java.util.Optional;

import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;

/**
 * A command that HELP can describe.
 */
public interface IHelp {
    /** The command's name, the word after HELP. */
    String getCommand();

    /**
     * @param pagePath the command name followed by the words after it, e.g. "SET" + "GLOBAL.FEEDBACK"
     */
    Optional<String> getHelp(ScriptRunnerContext ctx, String pagePath);

    boolean isSqlPlus();

    /** One line for the HELP overview. */
    String getDescription();

    Type getParserType();
}
