package oracle.dbtools.installer.cli.install;

import java.io.IOException;

import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.installer.api.InstallType;
import oracle.dbtools.installer.cli.InstallCommandLineMessages;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Generic interactive prompting customized to the InstallType passed in to the Builder.
 */
public abstract class GenericInteractive extends BaseInteractive {

    private final SecureConfiguration cmdOptions;

    private final CommandConsole console;

    private final InstallType installType;

    private final Log log;

    private final boolean showDBPools;
    private final boolean showMultipleOptions;

    public GenericInteractive(CommandConsole console, Log log, SecureConfiguration cmdOptions, InstallType installType, boolean showDBPools, boolean showMultipleOptions) {
        this.console = console;
        this.log = log;
        this.cmdOptions = cmdOptions;
        this.installType = installType;
        this.showDBPools = showDBPools;
        this.showMultipleOptions = showMultipleOptions;
    }

    /**
     * Runs the interactive prompts in a fixed order: config folder, database pool, connection,
     * optional settings, admin user, schema and log folder. Each step may use what earlier steps
     * produced. Any failure comes out as an InstallerException.
     */
    public SecureConfiguration gatherPrompts() throws InstallerException {
        try {
            showTitle();
             // Define map that will get information from the interactive options chosen.
            // This will be used as the minimum set of data points (after command line) for the installation.
            ConfigurationMap.Builder installMap = ConfigurationMap.builder();

            // Current configuration map for a configuration folder chosen, if any.
            SecureConfiguration conf = null;
 
            // Specify the configuration folder to store the settings file and credentials.properties (if required).
            // The user may choose to override the existing configuration folder if required.
            final SecureConfiguration configLocMap = configLocationOption(log, cmdOptions, false);
            
            // Do we show DatabasePool information, and if so, what database pools are available for
            // the option specified.
            SecureConfiguration dbPoolMap = null;
            boolean specifyConnOnly = false;
            if (showDBPools) {
                // Database Pools configuration information is to be shown.
                // Prompt for the information here, and get back the Map from which options
                // may be used. The InteractiveDatabasePools builder is given the cmdOptions
                // and installType in order to gather the desired information in relation to database pools.
                dbPoolMap = InteractiveDatabasePools.builder(console, log).
                        cmdOptions(cmdOptions).
                        installType(installType).
                        build().promptDbPool(configLocMap.get("config"), true, false);
                // If the user chose to give a connection only, the saved pool configuration is not
                // loaded. The connection details are then always prompted for.
                specifyConnOnly = dbPoolMap.containsKey("specify.connection");
            } else {
                dbPoolMap = ConfigurationMap.empty();
                specifyConnOnly = true;     // No database pool info
            }            
            if (specifyConnOnly) {
                log.fine("Chose to specify the connection only");
            } else {
                // For this option, we must check whether a configuration exists.
                // The existing values will be used to fill in prompt defaults.
                if ("folder.exists".equals(configLocMap.get("folder.status"))) {
                    final String configLoc = configLocMap.get("config");
                    String dbPool = dbPoolMap.get("db-pool");
                    conf = getConfiguration(log, configLoc, dbPool);
                }
            }

            // Capture all input so far
            installMap.add(configLocMap).add(dbPoolMap);
            
            SecureConfiguration adminConnInfoMap = null;
            SecureConfiguration allSettings = null;
            // Connection details are prompted for unless a saved pool configuration was loaded. In
            // that case they are taken straight from conf.
            if (specifyConnOnly || conf == null) {
                /*
                 * GET Admin Db User Details
                 */
                // adminConnInfoMap has all of the connection information
                // details for the installation, collecting the information
                // that was either in the command line or prompted for.
                // Note well: this interacts with the user.
                adminConnInfoMap = InteractiveConnectionDetails.builder(this.console, this.log).
                        cmdOptions(cmdOptions).
                        configuration(conf).
                        installType(installType).
                        build().connectionDetails();
            } else {
                // For this option, get information from saved config and place it into adminConnInfoMap
                // so that they're available as required for later calls.
                adminConnInfoMap = InteractiveConnectionDetails.getConnectionInfo(conf);
            }
            
            // Do we include multiple options here?
            if (showMultipleOptions) {
                 // Prompts for all/multiple options.
                // This includes general prompts as well as options prompts related
                // to this installer setting {@code installer}.
                allSettings = InteractiveMultipleOptions.builder(console, log, null, null).
                        cmdOptions(cmdOptions).
                        configuration(conf).
                        installType(installType).
                        installParams(installMap.build()).
                        build().multipleSettingsOptions();

                // Choosing "skip" returns a map holding only installer=skip, and everything
                // gathered so far is discarded.
                if ("skip".equals(allSettings.get("installer"))) {
                    // If user chooses to skip, then skip the rest of these prompts since not needed
                    return ConfigurationMap.builder().add("installer", "skip").build();
                }
            }

            // Now capture user names. This is installer type specific
            /*
             * GET Admin Db User Details
             */
            SecureConfiguration adminUserMap = InteractiveUserDetails.builder(this.console, this.log).
                    cmdOptions(cmdOptions).
                    installType(installType).
                    build().promptAdminUser(adminConnInfoMap, false);
            
            // Need to get PDB later
            SecureConfiguration pdbOpts = pdbOptions(cmdOptions);
            
            
            // Combine maps together for easier information gathering
            SecureConfiguration installParams = ConfigurationMap.builder()
                .add(adminConnInfoMap)
                .add(adminUserMap)
                .add(pdbOpts)
                .add(cmdOptions).build();
            
            // Get schema info specific to the type of install (i.e. - INSTALL, UPGRADE, etc.)
            SecureConfiguration schemaParams = getSchemaInfo(console, log, installType, installParams);
            // allSettings is still null when showMultipleOptions is false, so a null map is passed
            // to add here.
            installMap.add(schemaParams).add(allSettings);
 
            // check log folder
            SecureConfiguration logFolderMap = logFolderOption(log, cmdOptions);
            // The log folder is checked last, so an invalid folder fails only after all prompting
            // is done.
            installMap.add(logFolderMap);
            return installMap.build();
        }
        catch (Exception e) {
            // An InstallerException is rethrown as it is, so it is not wrapped twice.
            if (e instanceof InstallerException) {
                // Just rethrow caught exception
                throw (InstallerException)e;
            }
            else {
                // Wrap caught exception into InstallerException
                throw new InstallerException(e);
            }
        }
    }
    
    /**
     * Gather information specific to the type of installation, INSTALL, UPDATE, etc.
     * 
     * @param console
     * @param log
     * @param installType
     * @param installParams
     * @return 
     */
    protected abstract SecureConfiguration getSchemaInfo(CommandConsole console, Log log, InstallType installType, SecureConfiguration installParams);
        
    /**
     * Prints the title for the install type. Types not listed here, including INSTALL_ADB, get the
     * install title. The product name comes from the command options and may be null.
     */
    private void showTitle() throws IOException {
        String titleKey = null;
        if (installType == InstallType.INSTALL || installType == InstallType.INSTALL_BAAS) {
            titleKey = "PROMPT_INSTALL_TITLE";
        } else if (installType == InstallType.INSTALL_REPAIR) {
            titleKey = "PROMPT_REPAIR_TITLE";
        } else if (installType == InstallType.UNINSTALL || installType == InstallType.UNINSTALL_BAAS) {
            titleKey = "PROMPT_UNINSTALL_TITLE";
        } else {
            // This must be Install/Upgrade
            titleKey = "PROMPT_INSTALL_TITLE";
        }
        String prodName = cmdOptions.get("product.name");
        console.println(InstallCommandLineMessages.from(titleKey, prodName));
    }
    
    /**
     * T is the concrete builder type, so chained setters return the subclass. Unset booleans
     * default to false, which means no pool prompts and no multiple-options prompts.
     */
    public abstract static class Builder<T extends Builder, C> {

        protected final CommandConsole console;

        protected final Log log;

        protected SecureConfiguration cmdOptions;

        protected InstallType installType;

        protected boolean showDBPools;

        protected boolean showMultipleOptions;

        protected Builder(CommandConsole console, Log log) {
            this.console = console;
            this.log = log;
        }

        public T cmdOptions(SecureConfiguration cmdOptions) {
            this.cmdOptions = cmdOptions;
            return (T) this;
        }

        public T installType(InstallType installType) {
            this.installType = installType;
            return (T) this;
        }

        public T showDBPools(boolean showDBPools) {
            this.showDBPools = showDBPools;
            return (T) this;
        }
        
        public T showMultipleOptions(boolean showMultipleOptions) {
            this.showMultipleOptions = showMultipleOptions;
            return (T) this;
        }
    }
}
