package oracle.dbtools.cmdline.io;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.Charset;

import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * A console over a terminal or over standard input and output; a prompt's message is shown followed
 * by a colon. Text is read from the terminal when
 * there is one, else from the input; passwords are read from the input when asked to (for
 * {@code --password-stdin}, or prompts answered from a file), else from the terminal without echo.
 */
public final class TextCommandConsole implements CommandConsole {
    private final BufferedReader in;
    private final PrintStream out;
    private final java.io.Console terminal;
    private final boolean passwordsFromInput;

    /**
     * @param terminal the terminal, or null when input and output are not one
     * @param passwordsFromInput whether passwords are read from the input rather than the terminal
     */
    public TextCommandConsole(InputStream in, PrintStream out, java.io.Console terminal, boolean passwordsFromInput) {
        // One reader serves every prompt, so lines it has buffered ahead are not lost between
        // calls. It decodes with the platform's default charset.
        this.in = new BufferedReader(new InputStreamReader(in, Charset.defaultCharset()));
        this.out = out;
        this.terminal = terminal;
        this.passwordsFromInput = passwordsFromInput;
    }

    @Override
    public void println(Translatable message) {
        out.println(message);
    }

    @Override
    public void printToCommandLine(String text) {
        out.println(text);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> CommandPromptValue<T> get(CommandPrompt<T> prompt) throws IOException {
        String message = prompt.message() + ": ";
        Object value;
        // A password that is not to be read from the input needs the terminal. Without a terminal
        // it fails rather than read the input.
        if (prompt.isPassword() && !passwordsFromInput) {
            if (terminal == null) {
                throw new MissingCommandPromptValueException(message);
            }
            value = terminal.readPassword("%s", message);
        } else if (terminal != null && !prompt.isPassword()) {
            value = terminal.readLine("%s", message);
        } else {
            out.print(message);
            out.flush();
            String line = in.readLine();
            // The answer is not echoed, so the next output starts on a line of its own.
            out.println();
            // A null line (end of input) stays null, so the check below turns it into an
            // EOFException.
            value = line == null ? null : prompt.isPassword() ? line.toCharArray() : line;
        }
        if (value == null) {
            throw new EOFException("No answer (end of input) to: " + message.strip());
        }
        // Copied to a final local so the lambda can capture it. The unchecked cast holds because
        // password prompts give char[] and text prompts give String.
        final Object answer = value;
        return () -> (T) answer;
    }
}
