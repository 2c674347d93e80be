/*
 * Prepares install or upgrade settings by passing them straight to the inherited
 * processParameters. The install type is fixed to INSTALL and the installed version is read from
 * ords_version.
 */
package oracle.dbtools.installer.container;

import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.installer.api.InstallType;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The setup of an install or upgrade of the ORDS METADATA schema.
 */
public class InstallUpgradeSetup extends SchemaSetup {

    private InstallUpgradeSetup(Builder builder) {
        // The install type is fixed here, whatever the builder holds.
        super(builder.console, builder.log, InstallType.INSTALL, builder.enableCDBRoot, "ords_version");
    }

    public static Builder builder(CommandConsole console, Log log) {
        return new Builder(console, log);
    }

    public SecureConfiguration autoInstallSchemaParameters(SecureConfiguration params) throws Exception {
        return processParameters(params);
    }

    public static class Builder extends GenericSetup.Builder<Builder, InstallUpgradeSetup> {
        Builder(CommandConsole console, Log log) {
            super(console, log);
        }

        @Override
        public InstallUpgradeSetup build() {
            return new InstallUpgradeSetup(this);
        }
    }
}
