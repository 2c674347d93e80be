package oracle.dbtools.common.util;

import java.util.logging.Logger;

/**
 * A class's log over java.util.logging, plus messages meant for the user's console.
 */
public final class Log {
    private final Logger logger;

    private Log(Logger logger) {
        this.logger = logger;
    }

    public static Log get(Class<?> type) {
        return new Log(Logger.getLogger(type.getName()));
    }

    public void fine(String message) {
        logger.fine(message);
    }

    public void warning(String message) {
        logger.warning(message);
    }

    public void severe(String message) {
        logger.severe(message);
    }

    /**
     * Shows the message on standard output and logs it.
     */
    public void console(String message) {
        // Printed whatever the log level. It is logged only at fine, which the default logging
        // level does not record.
        System.out.println(message);
        logger.fine(message);
    }
}
