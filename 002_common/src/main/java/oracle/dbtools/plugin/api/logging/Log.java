/*
 * Every level helper comes down to the single log method, so a lambda alone makes a complete Log.
 * The of method binds that method to one java.util.logging Logger, looked up by name when the Log
 * is made.
 */
package oracle.dbtools.plugin.api.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The program's log, written through java.util.logging.
 */
@FunctionalInterface
public interface Log {

    /**
     * The message-only helpers pass null for thrown, so implementations must accept it.
     */
    void log(Level level, String message, Throwable thrown);

    /**
     * @return a log writing to the java.util.logging logger of the given name
     */
    static Log of(String name) {
        Logger logger = Logger.getLogger(name);
        // The lambda keeps the Logger it looked up, and the Logger decides which levels are
        // written.
        return (level, message, thrown) -> logger.log(level, message, thrown);
    }

    default void finest(String message) {
        log(Level.FINEST, message, null);
    }

    default void finest(Throwable thrown) {
        // The Throwable helpers use the throwable's own message as the text, which may be null,
        // and pass the throwable along so its stack trace is logged.
        log(Level.FINEST, thrown.getMessage(), thrown);
    }

    default void finer(String message) {
        log(Level.FINER, message, null);
    }

    default void finer(Throwable thrown) {
        log(Level.FINER, thrown.getMessage(), thrown);
    }

    /**
     * FINE is the only level here without a Throwable form.
     */
    default void fine(String message) {
        log(Level.FINE, message, null);
    }

    default void info(String message) {
        log(Level.INFO, message, null);
    }

    default void info(Throwable thrown) {
        log(Level.INFO, thrown.getMessage(), thrown);
    }

    default void warning(String message) {
        log(Level.WARNING, message, null);
    }

    default void warning(Throwable thrown) {
        log(Level.WARNING, thrown.getMessage(), thrown);
    }

    default void severe(String message) {
        log(Level.SEVERE, message, null);
    }

    default void severe(Throwable thrown) {
        log(Level.SEVERE, thrown.getMessage(), thrown);
    }
}
