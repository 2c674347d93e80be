package oracle.dbtools.cmdline.io;

import java.io.IOException;

import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * Where a command talks with its user: lines shown, answers and passwords read.
 */
public interface CommandConsole {

    /**
     * Shows a message on a line of its own. Text that has no translation goes through
     * printToCommandLine instead.
     */
    void println(Translatable message) throws IOException;

    /**
     * Shows a text that has no translation, such as an error message.
     */
    void printToCommandLine(String text);

    /**
     * Asks for a value.
     *
     * @throws java.io.EOFException at the end of the input
     * @throws MissingCommandPromptValueException when a password can be read neither from a
     *     terminal nor from standard input
     */
    <T> CommandPromptValue<T> get(CommandPrompt<T> prompt) throws IOException;
}
