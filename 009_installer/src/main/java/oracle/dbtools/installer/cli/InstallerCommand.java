package oracle.dbtools.installer.cli;

import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.installer.api.InstallType;
import oracle.dbtools.installer.cli.install.CommandLineInstall;
import oracle.dbtools.installer.cli.install.InteractiveAdb;
import oracle.dbtools.installer.cli.install.InteractiveInstall;
import oracle.dbtools.installer.runner.InstallRunner;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Runs an installer command: gathers its settings, by prompts or (when the options name the admin
 * user, admin-user) from the options alone, then acts on them. A cloud database install always
 * prompts; its options give the defaults.
 */
public final class InstallerCommand {

    private InstallerCommand() {
    }

    public static void run(CommandConsole console, Log log, InstallType installType, SecureConfiguration cmdOptions)
            throws InstallerException {
        SecureConfiguration params;
        if (installType == InstallType.INSTALL_ADB) {
            try {
                params = InteractiveAdb.builder(console, log).cmdOptions(cmdOptions).installType(installType).build().adbPrompts();
            } catch (InstallerException e) {
                throw e;
            } catch (Exception e) {
                throw new InstallerException(e);
            }
        } else if (isInteractive(installType, cmdOptions)) {
            params = InteractiveInstall.builder(console, log).cmdOptions(cmdOptions).installType(installType)
                    .showDBPools(true).showMultipleOptions(installType == InstallType.INSTALL_BAAS).build().gatherPrompts();
        } else {
            params = new CommandLineInstall(console, log, cmdOptions, installType).gatherOptions();
        }
        new InstallRunner(console, installType).run(params);
    }

    /**
     * @return whether the command asks its questions: always for a cloud database, else unless
     *     the options name the admin user
     */
    public static boolean isInteractive(InstallType installType, SecureConfiguration cmdOptions) {
        return installType == InstallType.INSTALL_ADB || !cmdOptions.containsKey("admin-user");
    }
}
