/*
 * Supplies the schema step for the shared prompt flow of GenericInteractive. A BAAS install or
 * uninstall goes to BAASSetup, marked as interactive; every other type goes to
 * getSchemaParameters.
 */
package oracle.dbtools.installer.cli.install;

import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.installer.api.InstallType;
import oracle.dbtools.installer.container.BAASSetup;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The prompts of an install, repair or uninstall, of the database schema or of the BAAS feature.
 */
public class InteractiveInstall extends GenericInteractive {

    private InteractiveInstall(Builder builder) {
        super(builder.console, builder.log, builder.cmdOptions, builder.installType, builder.showDBPools,
                builder.showMultipleOptions);
    }

    public static Builder builder(CommandConsole console, Log log) {
        return new Builder(console, log);
    }

    @Override
    protected SecureConfiguration getSchemaInfo(CommandConsole console, Log log, InstallType installType, SecureConfiguration installParams) {
        try {
            if (installType == InstallType.INSTALL_BAAS || installType == InstallType.UNINSTALL_BAAS) {
                // The parameters are passed on with install.mode set to install.interactive.
                // CommandLineInstall calls baasParameters without that setting.
                return BAASSetup.builder(console, log).installType(installType).build().baasParameters(
                        ConfigurationMap.builder().add(installParams).add("install.mode", "install.interactive").build());
            }
            return getSchemaParameters(console, log, installParams, installType, installParams);
        } catch (RuntimeException e) {
            // Unchecked exceptions pass through as they are. Checked ones must be wrapped because
            // this override declares none.
            throw e;
        } catch (Exception e) {
            // gatherPrompts turns this back into an InstallerException.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Inherits the setters for the options, the install type, showDBPools and showMultipleOptions
     * from the generic builder. build passes them all to the superclass.
     */
    public static class Builder extends GenericInteractive.Builder<Builder, InteractiveInstall> {
        Builder(CommandConsole console, Log log) {
            super(console, log);
        }

        public InteractiveInstall build() {
            return new InteractiveInstall(this);
        }
    }
}
