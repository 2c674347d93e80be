/*
 * Builds the settings for an install, repair, uninstall or BAAS run that asks no questions. It
 * reads the users and their passwords, then finds the config folder. It takes the connection from
 * the pool's saved settings or, failing that, from the db-* options. It merges all of this with
 * the product details and hands the result to the setup class that matches the install type. Any
 * failure other than an InstallerException comes out wrapped in one.
 */
package oracle.dbtools.installer.cli.install;

import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.install.InstallConstants;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.installer.api.InstallType;
import oracle.dbtools.installer.cli.InstallCommandLineMessages;
import oracle.dbtools.installer.cli.UsersSecret;
import oracle.dbtools.installer.container.BAASSetup;
import oracle.dbtools.installer.container.InstallUpgradeSetup;
import oracle.dbtools.installer.container.RepairSetup;
import oracle.dbtools.installer.container.UninstallSetup;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * An install, repair or uninstall without prompts: the options name the admin user (admin-user)
 * and the pool (config, db-pool) or the database (db-hostname, db-port, db-servicename, db-sid,
 * db-custom-url); the passwords come from the terminal or, with password-stdin, from standard input.
 */
public class CommandLineInstall extends BaseInteractive {
    private final CommandConsole console;
    private final Log log;
    private final SecureConfiguration cmdOptions;
    private final InstallType installType;

    public CommandLineInstall(CommandConsole console, Log log, SecureConfiguration cmdOptions, InstallType installType) {
        this.console = console;
        this.log = log;
        this.cmdOptions = cmdOptions;
        this.installType = installType;
    }

    /**
     * @return the settings to install, upgrade, repair or uninstall with (installer says which)
     */
    public SecureConfiguration gatherOptions() throws InstallerException {
        try {
            SecureConfiguration users = UsersSecret.builder(console, log).commandOptions(cmdOptions).installerType(installType)
                    .build().getUsersSecret();
            SecureConfiguration configLocMap = configLocationOption(log, cmdOptions, installType == InstallType.INSTALL);
            // When db-pool is not given, the pool is named "default", and that same name is stored
            // under db-pool below.
            String pool = cmdOptions.get("db-pool", "default");
            // A null result means there is no saved pool (no config folder, or no pool.xml for
            // this pool), so the connection must come from the options.
            SecureConfiguration conf = getConfiguration(log, configLocMap.get("config"), pool);
            // Saved pool settings win over the db-* options: the options are read only when there
            // is no pool configuration.
            SecureConfiguration connInfo = conf != null ? InteractiveConnectionDetails.getConnectionInfo(conf)
                    : InteractiveConnectionDetails.connectionOptions(cmdOptions);
            // Neither source gave any connection setting, for example when there is no pool.xml
            // and no db-hostname or db-custom-url option, so there is nothing to connect to.
            if (connInfo.isEmpty()) {
                throw new InstallerException(InstallCommandLineMessages.getString("ERR_CONN_OPTIONS_MISSING"));
            }
            // The raw options go in first, then the values derived above. The schema is fixed to
            // ORDS_METADATA, its password is the InstallConstants.GENERATE_PASSWORD value rather
            // than a typed one, and gateway.user is copied from the gateway-user option.
            SecureConfiguration params = ConfigurationMap.builder()
                    .add(cmdOptions)
                    .add(configLocMap)
                    .add("db-pool", pool)
                    .add(connInfo)
                    .add(users)
                    .add("gateway.user", cmdOptions.get("gateway-user"))
                    .add(logFolderOption(log, cmdOptions))
                    .add(pdbOptions(cmdOptions))
                    .add("product.name", Version.INSTANCE.getProductName())
                    .add("product.abbreviation", Version.INSTANCE.getProductAbbreviation())
                    .add("product.version", Version.INSTANCE.getVersion())
                    .add("schema.name", "ORDS_METADATA")
                    .add("ords.schema.password", InstallConstants.GENERATE_PASSWORD)
                    .build();
            // INSTALL, INSTALL_REPAIR and UNINSTALL each have their own setup with the CDB root
            // enabled. Every other type, such as INSTALL_BAAS, goes to BAASSetup with the type
            // passed on.
            switch (installType) {
                case INSTALL:
                    return InstallUpgradeSetup.builder(console, log).enableCDBRoot(true).build().autoInstallSchemaParameters(params);
                case INSTALL_REPAIR:
                    return RepairSetup.builder(console, log).enableCDBRoot(true).build().repairParameters(params);
                case UNINSTALL:
                    return UninstallSetup.builder(console, log).enableCDBRoot(true).build().uninstallParameters(params);
                default:
                    return BAASSetup.builder(console, log).installType(installType).build().baasParameters(params);
            }
        } catch (InstallerException e) {
            // An InstallerException passes through as it is, so its message is not wrapped a
            // second time.
            throw e;
        } catch (Exception e) {
            throw new InstallerException(e);
        }
    }
}
