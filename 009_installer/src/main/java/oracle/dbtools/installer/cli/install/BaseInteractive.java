package oracle.dbtools.installer.cli.install;

import java.io.IOException;

import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.install.InstallConstants;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.installer.api.InstallType;
import oracle.dbtools.installer.cli.BaseCLI;
import oracle.dbtools.installer.container.AdbSetup;
import oracle.dbtools.installer.container.InstallUpgradeSetup;
import oracle.dbtools.installer.container.RepairSetup;
import oracle.dbtools.installer.container.UninstallSetup;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Common interactive supporting classes.
 *
 */
public abstract class BaseInteractive extends BaseCLI {

    /**
     * Perform any validation required on the config option, if present.
     * @param log contains log information for the caller
     * @param cmdOptions configuration that possibly contains the config option
     * @param createFolder true means create the folder if missing, false do not create folder
     * @return SecureConfiguration for the config option
     * @throws java.io.IOException if the folder value for the config option is not valid
     */
    protected static SecureConfiguration configLocationOption(Log log, SecureConfiguration cmdOptions, boolean createFolder) throws IOException {
        // Validate config folder
        String configLoc = cmdOptions.get("config");
        // The folder settings are copied into a new ConfigurationMap, so the result is a
        // ConfigurationMap whatever type getFolder returns.
        SecureConfiguration configMap = getFolder(log, configLoc, "config", createFolder);
        return ConfigurationMap.builder().add(configMap).build();
    }

    /**
     * Get the default value for a connection setting from command line option, existing Configuration, or null.
     * @param cmdOptions current SecureConfiguration for the command line
     * @param conf existing Configuration values or null if this is a new install
     * @param optionKey the command line option for the connection setting
     * @param settingKey the configuration setting representing the option name
     * @return value to use for this connection option
     */
    protected String getConnectionDefaultValue(SecureConfiguration cmdOptions, SecureConfiguration conf, String optionKey, String settingKey) {
        // The command line option takes precedence, even when its value is null or empty. The
        // saved configuration is read only when the key is absent from the command options.
        String defaultValue = null;
        if (cmdOptions.toMap().containsKey(optionKey)) {
            defaultValue = cmdOptions.get(optionKey);
        }
        else if (conf != null) {
            defaultValue = conf.get(settingKey);
        }
        return defaultValue;
    }

    /**
     * Get schema information for install (ADB and normal), repair, or uninstall
     * @param console
     * @param log
     * @param cmdOptions
     * @param installType
     * @param dbConnMap
     * @return
     * @throws Exception
     */
    protected SecureConfiguration getSchemaParameters(CommandConsole console, Log log, SecureConfiguration cmdOptions, InstallType installType, SecureConfiguration dbConnMap) throws Exception {
        // The schema password starts as InstallConstants.GENERATE_PASSWORD. Any setup class below
        // may replace it.
        TextSecret schemaSecret = InstallConstants.GENERATE_PASSWORD;   //Set initial password
        ConfigurationMap.Builder connMap =   ConfigurationMap.builder()
                .add(dbConnMap)
                .add("product.name", Version.INSTANCE.getProductName())
                .add("product.abbreviation", Version.INSTANCE.getProductAbbreviation())
                .add("product.version", Version.INSTANCE.getVersion())
                .add("schema.name", "ORDS_METADATA")
                .add("ords.schema.password", schemaSecret)
                .add("exclude.user.public", "false".toUpperCase())
                .add("install.mode", "install.interactive");
        // PDB options are added after the fixed keys, so keys they share take the PDB values,
        // assuming later adds replace earlier ones.
        SecureConfiguration pdbMap = pdbOptions(cmdOptions);
        connMap.add(pdbMap);

        // A null installType throws NullPointerException in this switch. Types not listed here,
        // such as INSTALL_BAAS, get an empty configuration.
        switch (installType) {
            case INSTALL:
                return InstallUpgradeSetup.builder(console, log).build().autoInstallSchemaParameters(connMap.build());
            case INSTALL_ADB:
                return AdbSetup.builder(console, log).build().adbParameters(connMap.build(), false);
            case INSTALL_REPAIR:
                return RepairSetup.builder(console, log).build().repairParameters(connMap.build());
            case UNINSTALL:
                return UninstallSetup.builder(console, log).build().uninstallParameters(connMap.build());
            default:
                return ConfigurationMap.empty();
        }
    }

    /**
     * Perform any validation required on the log-folder option, if present.
     * @param log contains log information for the caller
     * @param cmdOptions configuration that possibly contains the log-folder option
     * @return SecureConfiguration for the log-folder option
     * @throws java.io.IOException if the folder value for the log-folder option is present but not valid
     */
    protected static SecureConfiguration logFolderOption(Log log, SecureConfiguration cmdOptions) throws IOException {
        // Validate log.folder setting
        String logFolder = cmdOptions.get("log-folder");
        // With no log-folder given, nothing is validated and no folder is created. When it is
        // given, the folder is created if missing, unlike the config folder.
        if (NullOrEmpty.nullOrEmpty(logFolder)) {
            return ConfigurationMap.empty();
        }
        SecureConfiguration logFolderMap = getFolder(log, logFolder, "log.folder", true);
        return ConfigurationMap.builder().add(logFolderMap).build();
    }
}
