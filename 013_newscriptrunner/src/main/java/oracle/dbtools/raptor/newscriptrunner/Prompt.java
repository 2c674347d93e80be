package oracle.dbtools.raptor.newscriptrunner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.util.regex.Pattern;

/**
 * The script runner's prompt: reads typed lines and runs each finished statement or command
 * through a {@link ScriptExecutor}, until EXIT, QUIT or the end of input. Lines of an unfinished
 * statement are prompted with their line number.
 */
public final class Prompt {
    private static final Pattern EXIT = Pattern.compile("(?i)\\s*(exit|quit)(\\s.*)?;?\\s*");

    private final ScriptRunnerContext ctx = new ScriptRunnerContext();
    private final Connection conn;

    /** @param conn the connection the statements run on; null when not connected */
    public Prompt(Connection conn) {
        this.conn = conn;
        // Records whether a console is attached, that is, whether input is typed at a terminal.
        ctx.setCommandLine(System.console() != null);
    }

    public void run(InputStream in, OutputStream out) throws IOException {
        ctx.setOutputStream(out);
        // Input is decoded with the platform's default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, Charset.defaultCharset()));
        StringBuilder buffer = new StringBuilder();
        int lines = 0;
        ctx.write("SQL> ");
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            // EXIT only counts at the start of a statement; inside a pending statement it is just
            // another line.
            if (lines == 0 && EXIT.matcher(line).matches()) {
                return;
            }
            buffer.append(line).append('\n');
            // The whole buffer is split again on each line, so a statement spanning lines runs
            // once its end arrives.
            if (ScriptExecutor.isComplete(buffer.toString())) {
                ScriptExecutor executor = new ScriptExecutor(buffer.toString(), conn);
                executor.setScriptRunnerContext(ctx);
                executor.run();
                buffer.setLength(0);
                lines = 0;
                ctx.write("SQL> ");
            } else {
                // Continuation lines are numbered from 2: the first extra prompt reads "  2  ".
                ctx.write(String.format("%3d  ", ++lines + 1));
            }
        }
        // Ends the prompt line left open at the end of input.
        ctx.writeln("");
    }
}
