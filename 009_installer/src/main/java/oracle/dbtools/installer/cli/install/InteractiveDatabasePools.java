/*
 * Decides which database connection pool an interactive install, upgrade, repair or uninstall
 * should use, and returns that choice as a SecureConfiguration of flags such as db-pool,
 * create.pool, specify.connection or generate.script. promptDbPool first tries to settle the
 * choice without asking: when there is no config location, when a db-pool command-line option is
 * given, or when the config has no pools. Otherwise poolPromptList reads global/settings.xml and
 * each databases/<pool>/pool.xml, and sorts the pools by connection type into listed, excluded and
 * error groups. It then builds a numbered menu whose letter options depend on the install type.
 * The chosen option either names a pool directly or sends control to createPool or
 * specifyPoolName, which re-prompt up to a try limit; poolPromptList must run before the
 * generate.script branch reads dbPoolList.
 */
package oracle.dbtools.installer.cli.install;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.cmdline.Prompt;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.TextOrTextSecret;
import oracle.dbtools.common.Translatables;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.install.LocalConfigStructure;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Validator;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.installer.api.InstallType;
import oracle.dbtools.installer.cli.BAASMessages;
import oracle.dbtools.installer.cli.InstallCommandLineMessages;
import oracle.dbtools.installer.conn.UserConnect;
import oracle.dbtools.plugin.api.i18n.Translatable;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Instances come from the nested Builder; one instance can be asked repeatedly, but dbPoolList
 * always reflects the most recently built menu.
 */
public class InteractiveDatabasePools extends BaseInteractive {
	/**
	 * Pools listed in the last menu built by poolPromptList, keyed by pool name with a shortened
	 * connect string as value; promptDbPool copies it into the result when generate.script is
	 * chosen, so it only holds data after poolPromptList has run.
	 */
	private SecureConfiguration dbPoolList;
    /**
     * Command-line options, of which only db-pool is read here; Builder.build replaces null with
     * an empty configuration, so get can be called without a null check.
     */
    private final SecureConfiguration cmdOptions;

    private final CommandConsole console;
    /**
     * Selects the header text, which connection types are listed, how many pools get numbered
     * entries and which letter options appear.
     */
    private final InstallType installType;
    private final Log log;
    /**
     * Tags placed in element 0 of getPoolConnectString's result: a wallet-based cloud connection,
     * a Database Tools connection OCID, or an ordinary connect string (REGULAR_CONN).
     */
    private static final String CLOUD_CONN = "conn.cloud";
    private static final String DBTOOLS_CONN = "conn.dbtools";
    /**
     * For INSTALL, only this many pools get numbered menu entries; above it, the headers switch to
     * the exceeded text and a specify-pool letter option is offered so that unlisted pools can
     * still be chosen by name.
     */
    private static final int MAX_POOL_SIZE = 9;
    /**
     * Re-prompt limit for createPool and specifyPoolName; each pass adds one try, and an
     * IOException is thrown once the count exceeds this value.
     */
    private static final int MAX_TRIES = 5;
    /**
     * Key in each menu option's settings; its value is either a pool name or one of the action
     * words create.pool, specify.connection, generate.script or specify.pool.
     */
    private static final String POOL_NAME = "pool.name";
    private static final String REGULAR_CONN = "conn.regular";

    /**
     * Builder.build calls this after substituting an empty configuration for a null cmdOptions.
     */
    public InteractiveDatabasePools(final CommandConsole console, final Log log,
                                    final SecureConfiguration cmdOptions, final InstallType installType) {
        this.console = console;
        this.log = log;
        this.cmdOptions = cmdOptions;
        this.installType = installType;
    }

    /**
     * Returns the pool decision; dbOnly and configOnly shape the menu, and dbOnly also keeps a
     * valid new db-pool name from being marked for creation. IOException can come from reading
     * config files or from the re-prompt loops.
     */
    public SecureConfiguration promptDbPool(final String configLoc, boolean dbOnly, boolean configOnly) throws IOException {

        // Without a config location there are no pools to read, so the default pool is chosen and
        // marked for creation.
        if (NullOrEmpty.nullOrEmpty(configLoc)) {
            return ConfigurationMap.builder()
            		.add("db-pool", "default")
            		.add("create.pool", "true")
            		.build();
        }
        Path configPath = Paths.get(configLoc);

        final String poolNameValue = cmdOptions.get("db-pool");

        // Get the database pool information.
        Map<String, Boolean> pools = LocalConfigStructure.getPools(configPath);
        log.fine("Total pool size=" + pools.size());

        // A db-pool option can skip the menu: an existing pool is used as is, a valid new name
        // becomes the pool to create, and an invalid name prints the validator message and falls
        // through to the menu below.
        if (!NullOrEmpty.nullOrEmpty(poolNameValue)) {
            // See if the db pool exists in list of db pools from Database Pools
            // structure
            if (!pools.isEmpty() && pools.containsKey(poolNameValue)) {
                return ConfigurationMap.builder()
                        .add("db-pool", poolNameValue)
                        .build();
            }

            // Validate the pool name; it is used as a new database pool name
            // if valid
            Validator.ValidateRespond resp = Validator.isValidDBPool(poolNameValue);
            if (resp.isValid()) {
            	ConfigurationMap.Builder poolMap = ConfigurationMap.builder();
            	poolMap.add("db-pool", poolNameValue);
            	// In dbOnly mode the result carries only the name, with no create.pool flag.
            	if (!dbOnly) {
            		poolMap.add("create.pool", "true");
            	}
                return poolMap.build();
            } else {
                this.console.println(InstallCommandLineMessages.from("ERR_DB_POOL_NAME_INVALID", poolNameValue));
                this.console.printToCommandLine(resp.getMessage());
            }
        } else if (pools.isEmpty()) {
            // No option and no existing pools leaves nothing to choose from, so the default pool
            // is created without prompting.
            return ConfigurationMap.builder()
            		.add("db-pool", "default")
            		.add("create.pool", "true")
            		.build();
        }


        // Stays null only when pools is empty, which at this point happens only after an invalid
        // db-pool option; that case ends at the warning below with an empty configuration.
        Prompt poolListPrompt = null;
        if (!pools.isEmpty()) {
            poolListPrompt = poolPromptList(pools, configPath, dbOnly, configOnly);
        }

        if (poolListPrompt != null) {
            final TextOrTextSecret promptResult = poolListPrompt.prompt(this.console);

            String choice = promptResult != null ? promptResult.getText() : null;
            // Uppercasing lets a lowercase letter such as c match the C option; numbered choices
            // are unaffected.
            SecureConfiguration choiceMap = poolListPrompt.getOptionSettings(choice.toUpperCase());
            // The option's POOL_NAME value is either an action word handled below or, for a
            // numbered entry, the pool name itself.
            String poolSelection = choiceMap.get(POOL_NAME);

            if ("create.pool".equals(poolSelection)) {
                return createPool(pools, configPath);
            } else if ("specify.connection".equals(poolSelection)) {
                return ConfigurationMap.builder()
                        .add("specify.connection", "true")
                        .build();
            } else if ("generate.script".equals(poolSelection)) {
                // The generate.script result also carries every listed pool from dbPoolList, which
                // poolPromptList set while building this menu.
                return ConfigurationMap.builder()
                        .add("generate.script", "true")
                        .add(this.dbPoolList)
                        .build();
            } else if ("specify.pool".equals(poolSelection)) {
                return specifyPoolName(pools, configPath);
            } else {
                // A pool was returned
                return ConfigurationMap.builder()
                        .add("db-pool", poolSelection)
                        .build();
            }
        }

        // Shouldn't get here
        log.warning("Error, pool list is null.  The pool list didn't contain any options");
        // Callers receive a configuration with none of the db-pool or action keys set.
        return ConfigurationMap.empty();
    }

    /**
     * Asks for a new pool name until one passes validation and does not clash with an existing
     * pool, then returns it marked for creation; configPath is not read here.
     */
    private SecureConfiguration createPool(final Map<String, Boolean> pools, final Path configPath) throws IOException {
        boolean valid = false;
        String dbPool = "";
        int tries = 0;

        while (!valid && tries <= MAX_TRIES) {

            final TextOrTextSecret promptResult = CREATE_POOL_NAME_PROMPT.prompt(this.console);
            dbPool = promptResult != null ? promptResult.getText() : null;
            // Validation and the clash check run only for INSTALL and INSTALL_ADB; valid is set to
            // true nowhere else in the loop.
            if (this.installType == InstallType.INSTALL || this.installType == InstallType.INSTALL_ADB) {
                Validator.ValidateRespond resp = Validator.isValidDBPool(dbPool);
                valid = resp.isValid();
                if (!valid) {
                    this.console.printToCommandLine(resp.getMessage());
                }
                // See if the pool doesn't already exist
                if (!pools.isEmpty() && checkPoolExist(pools.keySet(), dbPool)) {
                    valid = false;
                    this.console.println(InstallCommandLineMessages.from("ERR_DB_POOL_ALREADY_EXISTS", dbPool));
                }
            }
            // Trace: five rejected answers leave tries at 5, which is still within the limit; the
            // sixth pass raises tries to 6, which exceeds MAX_TRIES and throws.
            tries++;

            if (tries > MAX_TRIES) {
                throw new IOException(InstallCommandLineMessages.getString("ERR_MAX_TRIES_DB_POOL_NAME"));
            }
        }
    	return ConfigurationMap.builder()
        		.add("db-pool", dbPool)
        		.add("create.pool", "true")
        		.build();
    }

    /**
     * Asks for the name of an existing pool, used when more pools exist than the menu lists, and
     * accepts only a name for which pools.containsKey is true.
     */
    private SecureConfiguration specifyPoolName(final Map<String, Boolean> pools, final Path configPath) throws IOException {
        boolean valid = false;
        String dbPool = "";
        int tries = 0;

        while (!valid && tries <= MAX_TRIES) {

            final TextOrTextSecret promptResult = SPECIFY_POOL_NAME_PROMPT.prompt(this.console);
            dbPool = promptResult != null ? promptResult.getText() : null;
            if (pools.containsKey(dbPool)) {
                valid = true;
            } else {
                this.console.println(InstallCommandLineMessages.from("ERR_DB_POOL_NOT_FOUND", dbPool));
            }

            // Tries are counted the same way as in createPool: the sixth pass exceeds MAX_TRIES
            // and throws.
            tries++;

            if (tries > MAX_TRIES) {
                throw new IOException(InstallCommandLineMessages.getString("ERR_MAX_TRIES_DB_POOL_NAME"));
            }
        }
    	return ConfigurationMap.builder()
        		.add("db-pool", dbPool)
        		.build();
    }

    /**
     * Returns true if any non-empty stored name, once lowercased, equals dbPool exactly; for
     * example, a stored Sales matches an entered sales.
     */
    private boolean checkPoolExist(final Set<String> pools, final String dbPool) {
        for (String poolName : pools) {
            // Check to see if the pool name is valid and matches the dbpool
            if (!NullOrEmpty.nullOrEmpty(poolName) && poolName.toLowerCase().equals(dbPool)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds the note listing pools whose connection string came back empty; one pool picks the
     * singular message key and more pick the plural one. Returns an empty string for null or empty
     * input.
     */
    private String errorPoolMessage(final SecureConfiguration errorPools) {
        if (errorPools == null || errorPools.isEmpty()) {
            return "";
        }

        String msgKey = errorPools.toMap().size() == 1 ? "PROMPT_ERR_POOL_CONN" : "PROMPT_ERR_POOLS_CONN";

        return msgCommaDelimited(msgKey, errorPools);
    }

    /**
     * Builds the note listing pools left out of the menu for having the wrong connection type; the
     * key depends on the count and on whether this is an INSTALL_ADB run, where non-cloud pools
     * are the ones left out.
     */
    private String excludePoolMessage(final SecureConfiguration excludePools) {
        if (excludePools == null || excludePools.isEmpty()) {
            return "";
        }

        String msgKey = null;
        if (excludePools.toMap().size() == 1) {
            msgKey = this.installType == InstallType.INSTALL_ADB ? "PROMPT_EXCLUDE_NON_CLOUD_POOL" : "PROMPT_EXCLUDE_CLOUD_POOL";
        } else {
            msgKey = this.installType == InstallType.INSTALL_ADB ? "PROMPT_EXCLUDE_NON_CLOUD_POOLS" : "PROMPT_EXCLUDE_CLOUD_POOLS";
        }

        return msgCommaDelimited(msgKey, excludePools);
    }

    /**
     * Trims a connect string to fit the menu column: anything over 60 characters keeps its first
     * 57 plus "...", so a 75-character string becomes exactly 60. Null becomes an empty string.
     */
    private String getConnectString(final String connectString) {
        String connStr = null;
        if (connectString != null) {
            if (connectString.length() > 60) {
                connStr = connectString.substring(0, 57) + "...";
            } else {
                connStr = connectString;
            }
        } else {
            connStr = "";
        }
        return connStr;
    }

    // Returns connection type and the connection string (or wallet info)
    private String[] getPoolConnectString(final Path configPath, final SecureConfiguration globalSettings, final String poolName) throws IOException {
        // Collects connection-related keys, global settings first and then the pool's own
        // pool.xml, skipping empty values, so a pool with no settings of its own is judged on the
        // global ones.
        ConfigurationMap.Builder connMap = ConfigurationMap.builder();
        // The keys examined are the shared connection settings plus the two wallet zip keys that
        // mark a cloud pool.
        final Set<String> allConnSettings = Immutables.sets().<String>builder()
        		.add(InteractiveConnectionDetails.CONNECTION_SETTINGS)
        		.add("db.wallet.zip.path")
        		.add("db.wallet.zip.service")
        		.build();
        for (final String key : allConnSettings) {
            final String value = globalSettings.get(key);
            if (!NullOrEmpty.nullOrEmpty(value)) {
                connMap.add(key, value);
            }
        }

        final SecureConfiguration poolSettings = poolSpecificSettings(configPath, poolName);
        for (final String key : allConnSettings) {
            final String value = poolSettings.get(key);
            if (!NullOrEmpty.nullOrEmpty(value)) {
                connMap.add(key, value);
            }
        }

        final SecureConfiguration connSettings = connMap.build();

        String[] connInfo = new String[2];
        // Classification order: a non-empty Database Tools OCID yields DBTOOLS_CONN whatever the
        // connection type says. Otherwise, no wallet keys gives REGULAR_CONN with a connect string
        // built from the settings. Otherwise the result is CLOUD_CONN with "service  path", using
        // <Missing Wallet Service> when only the path is set.
        if (!connSettings.isEmpty()) {
            try {
                // Check if database tools connection type is present
                String connTypeSetting = connSettings.get("db.connectionType");
                String dbToolsOcid = connSettings.get("db.databaseToolsConnection");
                boolean isDbToolsConnType = "databaseToolsConnection".equals(connTypeSetting);

                if (NullOrEmpty.nullOrEmpty(dbToolsOcid)) {
                    // Database tools connection type is present but the connection OCID is missing/empty, log a warning
                    if (isDbToolsConnType) {
                        log.warning("Database Tools connection type configured but OCID is missing/empty for pool: " + poolName);
                    }

                    final String walletZipPath = connSettings.get("db.wallet.zip.path");
                    final String walletZipService = connSettings.get("db.wallet.zip.service");

                    if (NullOrEmpty.nullOrEmpty(walletZipPath) && NullOrEmpty.nullOrEmpty(walletZipService)) {
                        connInfo[0] = REGULAR_CONN;
                        connInfo[1] = UserConnect.getDBConnectionStringFromInstallerParams(connSettings);
                        return connInfo;
                    }

                    // Show the wallet service and wallet path
                    StringBuilder sb = new StringBuilder();
                    if (!NullOrEmpty.nullOrEmpty(walletZipService)) {
                        sb.append(walletZipService).append("  ");
                    } else {
                        sb.append("<Missing Wallet Service>").append("  ");
                    }
                    if (!NullOrEmpty.nullOrEmpty(walletZipPath)) {
                        sb.append(walletZipPath);
                    }

                    connInfo[0] = CLOUD_CONN;
                    connInfo[1] = sb.toString();
                    return connInfo;
                }

                connInfo[0] = DBTOOLS_CONN;
                connInfo[1] = dbToolsOcid;
                return connInfo;
            } catch (Exception e) {
                // shouldn't get here
            }
        } else {
            // With no connection keys anywhere, the pool is treated as regular with an empty
            // string; poolPromptList then reports it as an error pool for non-ADB runs and as an
            // excluded one for INSTALL_ADB.
            connInfo[0] = REGULAR_CONN;
            connInfo[1] = "";
        }

        // Reached only when an exception was caught above; the array is returned with whatever
        // entries were set, so either entry can be null.
        return connInfo;
    }

    // We read the global settings to check if a connection is configured
    private SecureConfiguration globalSpecificSettings(final Path configPath) throws IOException {
        // Resolves <config>/global/settings.xml; it is read once per menu and shared across every
        // pool's classification.
        Path globalFile = configPath.resolve("global").resolve("settings.xml");
        return ConfigurationMap.read(globalFile);
    }

    /**
     * INSTALL_ADB lists only cloud and Database Tools pools, and every other type lists only
     * regular and Database Tools pools. A null type, from a failed classification, is never
     * listed.
     */
    private boolean includeDbPool(final String connType) {
        if (installType == InstallType.INSTALL_ADB) {
            if (!CLOUD_CONN.equals(connType) && !DBTOOLS_CONN.equals(connType)) {
                return false;
            }
            return true;
        } else {
            if (CLOUD_CONN.equals(connType)) {
                return false;
            }
            return REGULAR_CONN.equals(connType) || DBTOOLS_CONN.equals(connType);
        }
    }

    /**
     * Joins the keys of names with ", " in map iteration order and formats them into msgKey; for
     * example, pools a, b and c give "a, b, c".
     */
    private String msgCommaDelimited(final String msgKey, final SecureConfiguration names) {
        int i = 0;
        StringBuilder sb = new StringBuilder();
        for (final String name : names.toMap().keySet()) {
            if (i == 0) {
                sb.append(name);
            } else {
                sb.append(", ").append(name);
            }
            i++;
        }
        return InstallCommandLineMessages.format(msgKey, sb.toString());
    }

    /**
     * Builds the selection menu and records the listed pools in dbPoolList. Each pool lands in
     * exactly one of three groups: listed with its shortened connect string, excluded for the
     * wrong connection type, or error when its connect string is empty.
     */
    private Prompt poolPromptList(final Map<String, Boolean> pools,
                                  final Path configPath, final boolean dbOnly, final boolean configOnly) throws IOException {
        // get the global configuration
        SecureConfiguration globals = globalSpecificSettings(configPath);

        ConfigurationMap.Builder poolMap = ConfigurationMap.builder();
        ConfigurationMap.Builder excludePoolMap = ConfigurationMap.builder();
        ConfigurationMap.Builder errPoolMap = ConfigurationMap.builder();


        // Always put "default" pool at the top of the list, first
        if (pools.containsKey("default")) {
            // default is classified separately and added to poolMap before any other pool, so it
            // becomes option 1, which is also the default answer.
            String[] poolConn = getPoolConnectString(configPath, globals, "default");
            String connType = poolConn[0];
            String connStr = poolConn[1];
            String connectString = getConnectString(connStr);
            if (includeDbPool(connType)) {
                if (NullOrEmpty.nullOrEmpty(connStr)) {
                    errPoolMap.add("default", connStr);
                } else {
                    poolMap.add("default", connectString);
                }
            } else {
                excludePoolMap.add("default", connectString);
            }
        }

        // Other pools go to a separate builder that is appended after default in one add call,
        // which keeps default first.
        final ConfigurationMap.Builder orderedPoolConfigBuilder = ConfigurationMap.builder();
        for (final String poolName : pools.keySet()) {
            if (!"default".equals(poolName)) {
                String[] poolConn = getPoolConnectString(configPath, globals, poolName);
                String connType = poolConn[0];
                String connStr = poolConn[1];
                String connectString = getConnectString(connStr);
                if (includeDbPool(connType)) {
                    if (NullOrEmpty.nullOrEmpty(connStr)) {
                        errPoolMap.add(poolName, connStr);
                    } else {
                        orderedPoolConfigBuilder.add(poolName, connectString);
                    }
                } else {
                    excludePoolMap.add(poolName, connectString);
                }
            }
        }
        final SecureConfiguration orderPoolConfig = orderedPoolConfigBuilder.build();
        if (!orderPoolConfig.isEmpty()) {
            poolMap.add(orderPoolConfig);
        }
        SecureConfiguration poolList = poolMap.build();
        // poolSize counts listed pools only; excluded and error pools do not affect the headers or
        // the letter options.
        final int poolSize = poolList.toMap().size();

        SecureConfiguration excludePools = excludePoolMap.build();
        String msgExclude = (!excludePools.isEmpty()) ? excludePoolMessage(excludePools) : null;

        SecureConfiguration errPools = errPoolMap.build();
        String msgErrorPool = (!errPools.isEmpty()) ? errorPoolMessage(errPools) : null;


        // Build a header message with pool information
        StringBuilder sb = new StringBuilder();
        // With nothing listed, the header consists only of the exclusion and error notes, joined
        // by a newline when both exist.
        if (poolList.isEmpty()) {
            if (msgExclude != null) {
                sb.append(msgExclude);
            }
            if (msgErrorPool != null) {
                if (sb.length() > 0) {
                    sb.append("\n");
                }
                sb.append(msgErrorPool);
            }

        } else {

            // INSTALL headers vary by count (one pool, up to MAX_POOL_SIZE, or more); in the last
            // case the count and the limit are inserted, so 12 pools give the exceeded text with
            // 12 and 9.
            String msgHdr = null;
            if (this.installType == InstallType.INSTALL_ADB) {
                msgHdr = InstallCommandLineMessages.getString("PROMPT_DB_POOL_ADB_SELECT_CREATE");
            } else if (this.installType == InstallType.INSTALL) {
                if (dbOnly) {
                    msgHdr = (poolSize == 1) ? InstallCommandLineMessages.getString("HDR_PROMPT_DBONLY_SINGLE_POOL")
                            : (poolSize <= MAX_POOL_SIZE) ? InstallCommandLineMessages.getString("HDR_PROMPT_DBONLY_MULTIPLE_POOL")
                            : InstallCommandLineMessages.format("HDR_PROMPT_DBONLY_MULTIPLE_POOL_EXCEEDED", String.valueOf(poolSize),
                            String.valueOf(MAX_POOL_SIZE));
                } else if (configOnly) {
                	// Configure only
                    msgHdr = (poolSize <= MAX_POOL_SIZE) ? InstallCommandLineMessages.getString("HDR_PROMPT_CONFIGONLY") :
                        InstallCommandLineMessages.format("HDR_PROMPT_CONFIGONLY_MULTIPLE_POOL_EXCEEDED",String.valueOf(poolSize), String.valueOf(MAX_POOL_SIZE));
                } else {
                    msgHdr = (poolSize == 1) ? InstallCommandLineMessages.getString("HDR_PROMPT_SINGLE_POOL")
                            : (poolSize <= MAX_POOL_SIZE) ? InstallCommandLineMessages.getString("HDR_PROMPT_MULTIPLE_POOL")
                            : InstallCommandLineMessages.format("HDR_PROMPT_MULTIPLE_POOL_EXCEEDED", String.valueOf(poolSize),
                            String.valueOf(MAX_POOL_SIZE));
                }
            } else if (installType == InstallType.INSTALL_BAAS || installType == InstallType.UNINSTALL_BAAS) {
                msgHdr = buildHeaderMessageForBAAS(poolSize);

            } else {
                msgHdr = InstallCommandLineMessages.getString("PROMPT_DB_POOL_SELECT_SPECIFY");
            }

            sb.append(msgHdr);
            if (msgExclude != null) {
                sb.append("\n").append("  ").append(msgExclude);
            }
            if (msgErrorPool != null) {
                sb.append("\n").append("  ").append(msgErrorPool);
            }
        }
        String fullHdrMsg = sb.toString();
        Translatable headerMsg = Translatables.notTranslatable(fullHdrMsg);
        Prompt.Builder promptBldr = Prompt.builder()
                			.headingInstruction(headerMsg);

        // List the pools; for install, at most MAX_POOL_SIZE are shown
        int poolCount = 1;
        // Only INSTALL stops after MAX_POOL_SIZE entries: poolCount starts at 1 and is incremented
        // after each entry, so the tenth pool sees 10 and breaks. Other types list every pool.
        for (final String name : poolList.toMap().keySet()) {
            if (this.installType == InstallType.INSTALL) {
                if (poolCount > MAX_POOL_SIZE) {
                    break;
                }
                poolCount++;
            }
            String connectStr = poolList.get(name);

            // The spaces between say 12 and 23 are to configure distance
            // between the two columns
            String formattedLine = String.format("%-12s %-23s", name, connectStr);
            Translatable line = Translatables.notTranslatable(formattedLine);
            // Each numbered option carries POOL_NAME=name, which promptDbPool reads back as the
            // selection.
            promptBldr = promptBldr.addOption(line, new String[]{POOL_NAME, name});
        }

        // Set default to option 1
        promptBldr = promptBldr.defaultValue("1");

        // Add the options based on the prompt type.
        if (this.installType == InstallType.INSTALL) {
            // In dbOnly mode the menu offers specify connection, and also generate script when
            // more than one pool is listed. configOnly and the full mode offer create pool. A
            // specify-pool option appears only when pools exceed MAX_POOL_SIZE, and with no listed
            // pool the default answer moves from 1 to a letter option.
            if (dbOnly) {
            	// Interactively upgrade database
                if (poolSize <= 1) {
                    if (poolSize == 0) {
                        promptBldr = promptBldr.defaultValue("S");
                    }
                	promptBldr = promptBldr.addAlphaOption("S", InstallCommandLineMessages.from("OPT_UPGRADE_SPECIFY_DB_CONN"),
                			false, new String[]{POOL_NAME, "specify.connection"});
                } else {
                	promptBldr = promptBldr.addAlphaOption("G", InstallCommandLineMessages.from("OPT_UPGRADE_GENERATE"),
                			false, new String[]{POOL_NAME, "generate.script"});
                    promptBldr = promptBldr.addAlphaOption("S", InstallCommandLineMessages.from("OPT_UPGRADE_SPECIFY_DB_CONN"),
                    		false, new String[]{POOL_NAME, "specify.connection"});
                    if (poolSize > MAX_POOL_SIZE) {
                        promptBldr = promptBldr.addAlphaOption("P", InstallCommandLineMessages.from("OPT_UPGRADE_SPECIFY_DB_POOL"),
                                false, new String[]{POOL_NAME, "specify.pool"});
                    }
                }
            } else if (configOnly) {
	            // Interactively configure, no upgrade
	            if (poolSize > MAX_POOL_SIZE) {
	                promptBldr = promptBldr.addAlphaOption("S", InstallCommandLineMessages.from("OPT_UPDATE_SPECIFY_DB_POOL"),
	                		false, new String[]{POOL_NAME, "specify.pool"});
	            }
	        	promptBldr = promptBldr.addAlphaOption("C", InstallCommandLineMessages.from("OPT_CREATE_DB_POOL"),
	        			false, new String[]{POOL_NAME, "create.pool"});
                if (poolSize == 0) {
                    promptBldr = promptBldr.defaultValue("C");
                }
            } else {
	            // Interactively configure and upgrade
	            if (poolSize > 1) {
	                promptBldr = promptBldr.addAlphaOption("G", InstallCommandLineMessages.from("OPT_UPGRADE_GENERATE"),
	                		false, new String[]{POOL_NAME, "generate.script"});
	            }
	            if (poolSize > MAX_POOL_SIZE) {
	                promptBldr = promptBldr.addAlphaOption("S", InstallCommandLineMessages.from("OPT_UPGRADE_SPECIFY_DB_POOL"),
	                		false, new String[]{POOL_NAME, "specify.pool"});
	            }
	        	promptBldr = promptBldr.addAlphaOption("C", InstallCommandLineMessages.from("OPT_CREATE_DB_POOL"),
	        			false, new String[]{POOL_NAME, "create.pool"});
                if (poolSize == 0) {
                    promptBldr = promptBldr.defaultValue("C");
                }
            }
        } else if (this.installType == InstallType.INSTALL_ADB) {
        	// ADB runs can always create a pool; with no listed pool, C becomes the default.
        	promptBldr = promptBldr.addAlphaOption("C", InstallCommandLineMessages.from("OPT_CREATE_DB_POOL"),
        			false, new String[]{POOL_NAME, "create.pool"});
            if (poolSize == 0) {
                promptBldr = promptBldr.defaultValue("C");
            }
        } else if (installType == InstallType.INSTALL_REPAIR || installType == InstallType.UNINSTALL) {
        	// Repair and uninstall can always point at a connection instead of a pool; S becomes
        	// the default when nothing is listed.
        	promptBldr = promptBldr.addAlphaOption("S", InstallCommandLineMessages.from("PROMPT_CONN_SPECIFY"),
        			false, new String[]{POOL_NAME, "specify.connection"});
            if (poolSize == 0) {
                promptBldr = promptBldr.defaultValue("S");
            }
        } else if (installType == InstallType.INSTALL_BAAS || installType == InstallType.UNINSTALL_BAAS) {
            // BAAS types add only a specify-pool letter option, and only above MAX_POOL_SIZE.
            promptBuilderForBAAS(promptBldr, poolSize);
        }

        // Saved for the generate.script branch of promptDbPool, which reads it after this menu is
        // answered.
        this.dbPoolList = poolList;
        return promptBldr.build();
    }

    /**
     * Uses the same count-based choice as the INSTALL headers but with BAAS message keys; one pool
     * and up to MAX_POOL_SIZE share the same text, and only the exceeded case inserts the count
     * and the limit.
     */
    private String buildHeaderMessageForBAAS(final int poolSize) {
        if (installType == InstallType.INSTALL_BAAS) {
            return (poolSize == 1) ? BAASMessages.getString("HDR_PROMPT_POOL_BAAS_INSTALL")
                    : (poolSize <= MAX_POOL_SIZE) ? BAASMessages.getString("HDR_PROMPT_POOL_BAAS_INSTALL")
                    : BAASMessages.format("HDR_PROMPT_MULTIPLE_POOL_EXCEEDED_BAAS_INSTALL", String.valueOf(poolSize),
                    String.valueOf(MAX_POOL_SIZE));
        } else {
            return (poolSize == 1) ? BAASMessages.getString("HDR_PROMPT_POOL_BAAS_UNINSTALL")
                    : (poolSize <= MAX_POOL_SIZE) ? BAASMessages.getString("HDR_PROMPT_POOL_BAAS_UNINSTALL")
                    : BAASMessages.format("HDR_PROMPT_MULTIPLE_POOL_EXCEEDED_BAAS_UNINSTALL", String.valueOf(poolSize),
                    String.valueOf(MAX_POOL_SIZE));
        }
    }

    /**
     * Adds a specify-pool option for BAAS install or uninstall, only when the listed pools exceed
     * MAX_POOL_SIZE.
     */
    private void promptBuilderForBAAS(final Prompt.Builder promptBuilder, final int poolSize) {
        if (installType == InstallType.INSTALL_BAAS) {
            if (poolSize > MAX_POOL_SIZE) {
            	promptBuilder.addAlphaOption("S", BAASMessages.from("OPT_UPGRADE_SPECIFY_DB_POOL_BAAS"),
            			false, new String[]{POOL_NAME, "specify.pool"});
            }
        } else if (installType == InstallType.UNINSTALL_BAAS) {
            if (poolSize > MAX_POOL_SIZE) {
            	promptBuilder.addAlphaOption("S", BAASMessages.from("OPT_UNINSTALL_SPECIFY_DB_POOL_BAAS"), 
            			false, new String[]{POOL_NAME, "specify.pool"});
            }
        }
    }

    private SecureConfiguration poolSpecificSettings(final Path configPath, final String poolName) throws IOException {
        // Resolves <config>/databases/<poolName>/pool.xml, which holds one pool's own settings.
        Path poolFile = configPath.resolve("databases").resolve(poolName).resolve("pool.xml");
        return ConfigurationMap.read(poolFile);
    }

    /**
     * Entry point for callers: a null console is rejected with an IOException before any Builder
     * exists, because every prompt prints through it.
     */
    public static Builder builder(final CommandConsole console, final Log log) throws IOException {
        if (console == null) {
            throw new IOException(InstallCommandLineMessages.get("ERR_CONSOLE_MISSING"));
        }
        return new Builder(console, log);
    }

    /**
     * Shared static prompts with no options; the entered text is returned as is and is checked by
     * the calling loop.
     */
    private static final Prompt CREATE_POOL_NAME_PROMPT = Prompt.builder()
            .instruction(InstallCommandLineMessages.from("PROMPT_DB_POOL_NAME"))
            .build();

    private static final Prompt SPECIFY_POOL_NAME_PROMPT = Prompt.builder()
            .instruction(InstallCommandLineMessages.from("PROMPT_EXISTING_DB_POOL_NAME"))
            .build();


    /**
     * Collects the optional cmdOptions and installType; console and log are fixed when builder()
     * creates it.
     */
    public static class Builder {
        private SecureConfiguration cmdOptions;
        private final CommandConsole console;
        private InstallType installType;
        private final Log log;

        Builder(final CommandConsole console, final Log log) {
            this.console = console;
            this.log = log;
        }

        public InteractiveDatabasePools build() {
            // A missing cmdOptions becomes an empty configuration, so promptDbPool sees no db-pool
            // option and goes straight to the pool checks.
            if (this.cmdOptions == null) {
                this.cmdOptions = ConfigurationMap.empty();
            }
            return new InteractiveDatabasePools(this.console, this.log, this.cmdOptions, this.installType);
        }

        public Builder cmdOptions(final SecureConfiguration cmdOptions) {
            this.cmdOptions = cmdOptions;
            return this;
        }

        public Builder installType(final InstallType installType) {
            this.installType = installType;
            return this;
        }
    }
}
