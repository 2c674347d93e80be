package oracle.dbtools.installer.container;

import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.installer.api.InstallType;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The setup of an install or upgrade of the schema in a cloud database, logged in as its ADMIN user.
 */
public class AdbSetup extends SchemaSetup {

    private AdbSetup(Builder builder) {
        // This is always an INSTALL of the ords_version schema. Only the builder's console, log
        // and enableCDBRoot are used.
        super(builder.console, builder.log, InstallType.INSTALL, builder.enableCDBRoot, "ords_version");
    }

    public static Builder builder(CommandConsole console, Log log) {
        return new Builder(console, log);
    }

    /**
     * @param silent not used: the connecting message is shown
     */
    public SecureConfiguration adbParameters(SecureConfiguration params, boolean silent) throws Exception {
        // The settings are passed on unchanged.
        return processParameters(params);
    }

    public static class Builder extends GenericSetup.Builder<Builder, AdbSetup> {
        Builder(CommandConsole console, Log log) {
            super(console, log);
        }

        @Override
        public AdbSetup build() {
            return new AdbSetup(this);
        }
    }
}
