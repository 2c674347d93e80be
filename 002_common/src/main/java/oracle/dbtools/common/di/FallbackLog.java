package oracle.dbtools.common.di;

import oracle.dbtools.plugin.api.logging.Log;

/**
 * The log of code that is not built by the container and so is handed none.
 */
public final class FallbackLog {
    /**
     * One log, named after the root package, shared by all such code.
     */
    private static final Log LOG = Log.of("oracle.dbtools");

    private FallbackLog() {
    }

    public static Log log() {
        return LOG;
    }
}
