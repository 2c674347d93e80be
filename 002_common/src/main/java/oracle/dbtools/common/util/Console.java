package oracle.dbtools.common.util;

/**
 * The terminal the program runs in, for progress output that only makes sense there.
 */
public final class Console {
    private final java.io.Console terminal;

    private Console(java.io.Console terminal) {
        this.terminal = terminal;
    }

    /**
     * @return the terminal, or null when the program does not run in one
     */
    public static Console instance() {
        java.io.Console terminal = System.console();
        // System.console is null without an attached terminal, for example when output is
        // redirected. Callers must check for null.
        return terminal == null ? null : new Console(terminal);
    }

    public Console format(String format, Object... arguments) {
        // Flushed at once, so progress without a newline shows immediately.
        terminal.format(format, arguments).flush();
        return this;
    }
}
