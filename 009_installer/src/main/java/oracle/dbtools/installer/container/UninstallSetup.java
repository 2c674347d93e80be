/*
 * Prepares uninstall settings by passing them to the inherited processParameters. The install type
 * is fixed to UNINSTALL and the installed version is read from ords_version; SchemaSetup's
 * uninstall override skips when no container has a version.
 */
package oracle.dbtools.installer.container;

import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.installer.api.InstallType;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The setup of an uninstall of the schema.
 */
public class UninstallSetup extends SchemaSetup {

    private UninstallSetup(Builder builder) {
        // The install type is fixed here, whatever the builder holds.
        super(builder.console, builder.log, InstallType.UNINSTALL, builder.enableCDBRoot, "ords_version");
    }

    public static Builder builder(CommandConsole console, Log log) {
        return new Builder(console, log);
    }

    public SecureConfiguration uninstallParameters(SecureConfiguration params) throws Exception {
        return processParameters(params);
    }

    public static class Builder extends GenericSetup.Builder<Builder, UninstallSetup> {
        Builder(CommandConsole console, Log log) {
            super(console, log);
        }

        @Override
        public UninstallSetup build() {
            return new UninstallSetup(this);
        }
    }
}
