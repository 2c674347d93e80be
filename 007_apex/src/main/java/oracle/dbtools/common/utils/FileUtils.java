package oracle.dbtools.common.utils;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * File helpers of the script runner's commands.
 */
public class FileUtils {
    private FileUtils() {
    }

    /** The session's current directory. */
    public static String getCWD(ScriptRunnerContext ctx) {
        // Prepending the current directory to an empty path yields the directory itself.
        return ctx.prependCD("");
    }
}
