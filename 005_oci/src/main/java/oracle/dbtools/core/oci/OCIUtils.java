package oracle.dbtools.core.oci;

import java.text.MessageFormat;

import oracle.dbtools.plugin.api.logging.Log;

/**
 * The log of the cloud clients, with the message's arguments put in its {0}, {1} ...; a message without
 * arguments is logged as it is
 */
final class OCIUtils {
    private static final Log LOG = Log.of(OCIUtils.class.getPackageName());

    private OCIUtils() {
    }

    static void info(String pattern, Object... arguments) {
        // Without arguments the pattern is logged as is. MessageFormat would otherwise treat
        // apostrophes as quotes and braces as placeholders.
        LOG.info(arguments.length == 0 ? pattern : MessageFormat.format(pattern, arguments));
    }

    static void warn(String pattern, Object... arguments) {
        LOG.warning(arguments.length == 0 ? pattern : MessageFormat.format(pattern, arguments));
    }

    /**
     * Both null and "" count as empty; a blank "  " does not.
     */
    static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
