/*
 * Runs the interactive console dialogue that gathers the settings for an ADB install and returns
 * them merged into one SecureConfiguration. adbPrompts resolves the configuration folder and pool
 * first, then loads any stored pool configuration and uses it to choose a branch. If that
 * configuration names a Database Tools connection, promptDbToolsSettings asks for the OCID, auth
 * provider and profile, and DbToolsConnector checks each attempt. Otherwise the flow asks for a
 * wallet zip and TNS alias, then the admin, runtime and gateway users, resolves schema parameters,
 * verifies the users and adds the log folder. MAX_TRIES caps the retry loops, and Builder fills in
 * empty command options and a default connection check.
 */
package oracle.dbtools.installer.cli.install;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.dbtools.cmdline.Prompt;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.TextOrTextSecret;
import oracle.dbtools.common.Translatables;
import oracle.dbtools.common.config.db.OCIConnectionFactory;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Validator;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.core.jdbc.tns.TNSNames;
import oracle.dbtools.core.jdbc.wallet.OracleWalletArchive;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.installer.api.InstallType;
import oracle.dbtools.installer.cli.InstallCommandLineMessages;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * InteractiveAdb - Controls the interactive input required by the OCI ADB installation.
 *
 *
 */
public class InteractiveAdb extends BaseInteractive {

    /**
     * Command-line options, read for "wallet", "db-user", "gateway-user" and "prompt-password". An
     * instance made through Builder never holds null here, because build substitutes an empty map.
     */
    private final SecureConfiguration cmdOptions;
    private final SecureConfiguration conf;
    private final CommandConsole console;
    private final InstallType installType;
    private final Log log;
    /**
     * Check run on each Database Tools configuration assembled in promptDbToolsSettings. Any
     * exception it throws counts as one failed attempt.
     */
    private final DbToolsConnector dbToolsConnector;
    /**
     * Shared retry cap: promptDbToolsSettings runs at most 5 full attempts, and getWalletZipPath
     * accepts at most 5 answers naming a missing file.
     */
    private static final int MAX_TRIES = 5;

    public InteractiveAdb( CommandConsole console, Log log, SecureConfiguration cmdOptions,
                           SecureConfiguration conf, InstallType installType, DbToolsConnector dbToolsConnector) {
        this.console = console;
        this.log = log;
        this.cmdOptions = cmdOptions;
        this.conf = conf;
        this.installType = installType;
        this.dbToolsConnector = dbToolsConnector;
    }

    /**
     * The pool name is prompted before any stored configuration is read, because it selects which
     * pool's configuration to load. The local conf below shadows the field and stays null unless
     * the folder already exists, so later defaults then come only from command options or built-in
     * values.
     */
    public SecureConfiguration adbPrompts() throws Exception {
        displayAdbTitle();

        ConfigurationMap.Builder adbConfigBuilder = ConfigurationMap.builder();
        SecureConfiguration conf = null;
        boolean createFolder = true;   // Set flag used to check the folder exists and to create the folder

        SecureConfiguration locConfig = BaseInteractive.configLocationOption(log, cmdOptions, createFolder);

        // Empty when configLocationOption could not resolve a usable folder, which the next check
        // turns into an InstallerException.
        String configLoc = locConfig.get( "config" );

        // if the configuration folder is invalid, then throw an exception.
        if ( NullOrEmpty.nullOrEmpty( configLoc )) {
            throw new InstallerException( InstallCommandLineMessages.getString( "ERR_CONFIG_FOLDER_INVALID" ));
        }

        // Prompt for the database pool name
        SecureConfiguration dbPoolConfig = InteractiveDatabasePools.builder( console, log )
                .cmdOptions( cmdOptions )
                .installType( installType )
                .build().promptDbPool( configLoc, false, false );

        // if the folder exists, get the configuration for the specified database pool
        if ("folder.exists".equals(locConfig.get( "folder.status" ))) {
            // Stored settings are loaded only for an existing folder. For a newly created folder
            // nothing can be loaded and conf remains null.
            String dbPool = dbPoolConfig.get( "db-pool" );
            conf = BaseInteractive.getConfiguration( log, configLoc, dbPool );
        }

        InteractiveUserDetails userInfo = InteractiveUserDetails.builder( console, log )
                .cmdOptions( cmdOptions )
                .configuration( conf )
                .installType( installType )
                .build();

        // True when the stored pool has connectionType "databaseToolsConnection" or has any
        // non-empty OCID under "db.databaseToolsConnection". Either marker alone is enough, and no
        // stored conf means false.
        boolean isDbToolsConn = false;
        if ( conf != null ) {
            isDbToolsConn = "databaseToolsConnection".equals( conf.get( "db.connectionType" ) )
                               || !NullOrEmpty.nullOrEmpty( conf.get( "db.databaseToolsConnection" ) );
        }

        if ( isDbToolsConn ) {
            SecureConfiguration dbToolsConfig =  promptDbToolsSettings( conf );
            // The Database Tools branch skips the wallet, the user prompts and the schema
            // parameters. It marks the runtime user step as "skip" and adds only the log folder
            // before returning.
            ConfigurationMap.Builder infoBldr = ConfigurationMap.builder()
                    .add( locConfig )
                    .add( dbPoolConfig )
                    .add( dbToolsConfig )
                    .add("runtime.user.process.type", "skip");
            adbConfigBuilder.add( infoBldr.build() );
            SecureConfiguration logFolderMap = BaseInteractive.logFolderOption( log, cmdOptions );
            adbConfigBuilder.add( logFolderMap );
            return adbConfigBuilder.build();
        }

        // Prompt for the wallet zip file
        SecureConfiguration walletInfoConfig = promptWalletZipInfo( conf );

        // Prompt for the ADMIN user
        SecureConfiguration adminUserConfig = userInfo.promptAdminUser( walletInfoConfig, true );

        // The admin result is passed in so promptAdbDatabaseUser can read "db.release.year" from
        // it when sizing a prompted password.
        SecureConfiguration runtimeUserConfig = promptAdbDatabaseUser( conf,
                                                                    adminUserConfig, "db.username" );
        SecureConfiguration gatewayUserConfig = promptAdbDatabaseUser( conf,
                                                                    adminUserConfig, "gateway.user" );

        ConfigurationMap.Builder infoBldr = ConfigurationMap.builder()
                                    .add( locConfig )
                                    .add( dbPoolConfig )
                                    .add( walletInfoConfig )
                                    .add( adminUserConfig )
                                    .add( runtimeUserConfig )
                                    .add( gatewayUserConfig );


        // Get the schema parameters for the collected configuration
        SecureConfiguration schemaParams = getSchemaParameters( console, log, cmdOptions, installType, infoBldr.build());
        adbConfigBuilder.add( schemaParams );

        // Add the Runtime user information
        SecureConfiguration verifiedRuntimeUserConfig = verifyAdbDatabaseUser(log, schemaParams, "db.username");
        adbConfigBuilder.add( verifiedRuntimeUserConfig );

        // Add the Gateway user information
        SecureConfiguration verifiedGatewayUserConfig = verifyAdbDatabaseUser(log, schemaParams, "gateway.user");
        adbConfigBuilder.add( verifiedGatewayUserConfig );

        // Check the validation function option
        SecureConfiguration validationFunc = BaseInteractive.checkValidationFunction( log, schemaParams );
        adbConfigBuilder.add( validationFunc );

        // Check the db domain and service name suffix
        SecureConfiguration dbServiceNameSuffixConfig = BaseInteractive.checkDbDomain( schemaParams );
        // An empty result is not merged, which leaves any suffix setting from schemaParams
        // untouched.
        if ( !dbServiceNameSuffixConfig.isEmpty() ) {
            adbConfigBuilder.add( dbServiceNameSuffixConfig );
        }

        // If skipping the installation
        if ( "skip".equals( schemaParams.get( "installer" ))) {
            return adbConfigBuilder.build();
        }

        SecureConfiguration logFolderConfig = BaseInteractive.logFolderOption( log, cmdOptions );
        adbConfigBuilder.add( logFolderConfig );
        return adbConfigBuilder.build();
    }

    /**
     * Default username precedence: the command-line option if validCustManagedOrdsUser accepts it;
     * then, for the runtime user only, the stored "db.username" if valid; then "ORDS_PUBLIC_USER2"
     * for the runtime user and no default for the gateway. The answer is stored upper-cased with a
     * prompted or generated password.
     */
    protected SecureConfiguration promptAdbDatabaseUser( SecureConfiguration conf,
                                                         SecureConfiguration dbInfoConfig,
                                                         String userType) throws Exception {

        String defaultUsername = null;
        // Maps the config key to its command-line option name. Any other userType gives the empty
        // key "", so no option value is found for it.
        String userOption = "db.username".equals( userType ) ? "db-user" :
                            ("gateway.user".equals( userType ) ? "gateway-user" : "" );
        String userOptionVal = cmdOptions.get( userOption );

        if ( NullOrEmpty.nullOrEmpty( userOptionVal ) ) {
            // If no command line option specified use the configuration information
            if ( "db.username".equals(userType) && conf != null ) {
                String confRuntimeUser = conf.get( "db.username" );
                if (!NullOrEmpty.nullOrEmpty(confRuntimeUser) &&
                        validCustManagedOrdsUser(confRuntimeUser) ) {
                    defaultUsername = confRuntimeUser;
                }
            }
        } else {
            /* If command line option, validate the selection */
            if (validCustManagedOrdsUser(userOptionVal)) {
                defaultUsername = userOptionVal;
            }
        }

        // If nothing is set
        if ( NullOrEmpty.nullOrEmpty( defaultUsername )) {
            // For example, a runtime user with neither option nor stored value defaults to
            // ORDS_PUBLIC_USER2. A gateway user gets null here, so the prompt below repeats until
            // something is typed.
            defaultUsername = "db.username".equals(userType) ? "ORDS_PUBLIC_USER2" :
                                ("gateway.user".equals(userType) ? null : null );
        }

        ConfigurationMap.Builder userConfigBuilder = ConfigurationMap.builder();
        String promptId = "db.username".equals( userType ) ? "PROMPT_RUNTIME_USER" : "PROMPT_GATEWAY_USER";
        Prompt userPrompt = Prompt.builder()
                .instruction(InstallCommandLineMessages.from( promptId ))
                .build();

        TextOrTextSecret promptResult = userPrompt.prompt( console, defaultUsername );
        // An empty answer, with no default, is asked again.
        while ( promptResult.getText().isEmpty() ) {
            promptResult = userPrompt.prompt( console, defaultUsername );
        }

        String username = promptResult != null ? promptResult.getText() : null ;
        // Stored upper-cased under the userType key, so an answer of "ords_gw" becomes "ORDS_GW".
        // The password prompt below still shows the name as typed.
        userConfigBuilder.add(userType, username.toUpperCase());

        // Boolean.valueOf yields true only for "true" in any case. A missing option gives null and
        // therefore false, which selects a generated password.
        boolean isPromptPassword = Boolean.valueOf(cmdOptions.get("prompt-password"));

        // Set the type of password for the user
        String passwordType = "db.username".equals( userType ) ? "db.password" :
                                ("gateway.user".equals( userType )? "gateway.password" : null );

        // If the password is to be prompted for, prompt for it
        if (isPromptPassword) {
            // Prompt for the database connection user's password
            int maxPasswordLen = getMaxPasswordLength(dbInfoConfig.get("db.release.year"));

            Prompt passswordPrompt = Prompt.builder()
                    .instruction(InstallCommandLineMessages.from("PROMPT_DB_PASSWORD", username), Prompt.Type.PASSWORD)
                    .build();
            TextOrTextSecret passwordPromptResult = passswordPrompt.prompt(console, maxPasswordLen);
            TextSecret encryptedPassword = passwordPromptResult != null ? passwordPromptResult.getSecret() : null;
            userConfigBuilder.add(passwordType, encryptedPassword);
        } else {
            // Generate an encrypted password and add to the configuration
            TextSecret encryptedPassword = generateEncryptPassword(username);
            userConfigBuilder.add(passwordType, encryptedPassword);
        }
        return userConfigBuilder.build();
    }

    /**
     * Pluggable connection check. Builder.dbToolsConnector sets it; otherwise build supplies one
     * that opens and closes an OCI connection.
     */
    @FunctionalInterface
    interface DbToolsConnector {
        void validate(SecureConfiguration props) throws Exception;
    }

    /**
     * Every attempt asks for all values again, with defaults taken from the stored conf rather
     * than from the previous attempt's answers. A rejected OCID, a rejected profile or a failed
     * connection check each use up one attempt, and after MAX_TRIES attempts ERR_ADB_CONN_FAILED
     * is thrown.
     */
    private SecureConfiguration promptDbToolsSettings(SecureConfiguration conf) throws Exception {

        final String CHOICE_OCI_PROFILE = "1";
        final String CHOICE_INSTANCE_PRINCIPAL = "2";

        for (int tries = 1; tries <= MAX_TRIES; tries++) {
            // Counts this attempt. For example, tries=1 gives remaining=5, so a failure reports 4
            // attempts remaining; on the fifth try remaining=1 and no retry message is printed.
            int remaining = MAX_TRIES - tries + 1;

            ConfigurationMap.Builder b = ConfigurationMap.builder();

            String currentOcid = conf != null ? conf.get( "db.databaseToolsConnection" ) : null;
            String currentAuthProvider = conf != null ? conf.get( "db.authProvider" ) : null;
            String currentProfile = conf != null ? conf.get( "db.ociProfile" ) : null;

            Prompt ocidPrompt = Prompt.builder()
                    .instruction( Translatables.notTranslatable( "Enter the Database Tools Connection OCID:" ))
                    .build();
            TextOrTextSecret ocidResult = ocidPrompt.prompt( console, currentOcid );
            // A null prompt result falls back to the stored OCID, which is then validated like a
            // typed one.
            String ocid = ocidResult != null ? ocidResult.getText() : currentOcid;
            Validator.ValidateRespond ocidValid = Validator.isValidDbToolsConnOcid( ocid );
            if (!ocidValid.isValid()) {
                console.printToCommandLine( ocidValid.getMessage() );
                if (remaining > 1) {
                    console.println( Translatables.notTranslatable(
                            "Please try again (" + (remaining - 1) + " attempts remaining)."));
                }
                continue;
            }

            Prompt authProvPrompt = Prompt.builder()
                    .headingInstruction( Translatables.notTranslatable( "Enter a number to select the OCI auth provider" ))
                    .addOption( Translatables.notTranslatable( "OCI Profile" ),
                            new String[]{ "db.authProvider", "oci-profile" } )
                    .addOption( Translatables.notTranslatable( "Instance Principal" ),
                            new String[]{ "db.authProvider", "oci-instance-principal" } )
                    .build();
            // Option "1" (OCI Profile) is preselected unless the stored provider equals
            // "oci-instance-principal" ignoring case, in which case "2" is preselected.
            String defaultAuthChoice = CHOICE_OCI_PROFILE;
            if ( "oci-instance-principal".equalsIgnoreCase(
                    currentAuthProvider != null ? currentAuthProvider : "" ) ) {
                defaultAuthChoice = CHOICE_INSTANCE_PRINCIPAL;
            }
            TextOrTextSecret authRes = authProvPrompt.prompt( console, defaultAuthChoice );
            String choice = authRes != null ? authRes.getText() : defaultAuthChoice;
            // The numeric choice is turned back into the option's settings, giving the provider
            // string that is stored.
            SecureConfiguration selCfg = authProvPrompt.getOptionSettings( choice );
            String authProvider = selCfg.get( "db.authProvider" );

            String ociProfile = null;
            // A profile is asked for only with the OCI Profile provider, defaulting to the stored
            // profile or else "DEFAULT".
            if ( "oci-profile".equalsIgnoreCase( authProvider )) {
                String defaultProfile = !NullOrEmpty.nullOrEmpty( currentProfile ) ? currentProfile
                        : "DEFAULT";
                Prompt profPrompt = Prompt.builder()
                        .instruction( Translatables.notTranslatable( "Enter the OCI profile name:" ))
                        .build();
                TextOrTextSecret profRes = profPrompt.prompt( console, defaultProfile );
                ociProfile = profRes != null ? profRes.getText() : defaultProfile;
                Validator.ValidateRespond profValid = Validator.isValidOCIProfile( ociProfile );
                if (!profValid.isValid()) {
                    console.printToCommandLine( profValid.getMessage() );
                    // An invalid profile uses up the attempt without printing the
                    // remaining-attempts line.
                    continue;
                }
            }

            b.add( "db.connectionType", "databaseToolsConnection" )
             .add( "db.databaseToolsConnection", ocid )
             .add( "db.authProvider", authProvider );
            // Instance-principal settings carry no "db.ociProfile" key, because ociProfile stays
            // null on that path.
            if (!NullOrEmpty.nullOrEmpty( ociProfile )) {
                b.add( "db.ociProfile", ociProfile );
            }
            // The configuration is returned only after the connector accepts it. SQL failures and
            // other exceptions print different messages, but both fall through to the next
            // attempt.
            try {
                SecureConfiguration props = b.build();
                dbToolsConnector.validate(props);
                return props;
            } catch (SQLException e) {
                console.println(Translatables.notTranslatable(
                        "Failed to connect using Database Tools connection: " + e.getMessage()));
                if (remaining > 1) {
                    console.println(Translatables.notTranslatable(
                            "Please try again (" + (remaining - 1) + " attempts remaining)."));
                }
            } catch (Exception e) {
                console.println(Translatables.notTranslatable(
                        "Error establishing Database Tools connection: " + e.getMessage()));
                if (remaining > 1) {
                    console.println(Translatables.notTranslatable(
                            "Please try again (" + (remaining - 1) + " attempts remaining)."));
                }
            }
        }
        throw new InstallerException(InstallCommandLineMessages.getString("ERR_ADB_CONN_FAILED"));
    }

    /**
     * The default wallet path comes from the "wallet" option, then from the stored
     * "db.wallet.zip.path". It is dropped if the file is missing or unreadable, so the prompt
     * never offers such a path. The chosen zip is read for its TNS aliases, and one alias is
     * selected.
     */
    private SecureConfiguration promptWalletZipInfo( SecureConfiguration conf ) throws Exception {
        String defaultWalletZipPath = cmdOptions.get( "wallet" );

        if (NullOrEmpty.nullOrEmpty(defaultWalletZipPath) && conf != null) {
            // No command line value for the wallet set, so get the value from the configuration if set.
            defaultWalletZipPath = conf.get( "db.wallet.zip.path" );
        }

        if ( !NullOrEmpty.nullOrEmpty( defaultWalletZipPath )) {
            Path defaultPath = Paths.get( defaultWalletZipPath );

            if ( !Files.exists( defaultPath ) || !Files.isReadable( defaultPath ) ) {
                defaultWalletZipPath = null;
            }
        }

        Path walletZipPath = getWalletZipPath( defaultWalletZipPath );

        TNSNames tnsNames = null;
        // The try-with-resources block closes the zip stream once the TNS names have been
        // extracted, even if reading fails.
        try ( InputStream content = Files.inputStream( walletZipPath )) {
            OracleWalletArchive walletArchive = OracleWalletArchive.read( content );
            tnsNames = walletArchive.getTNSNames();
        }

        // If there are no TNS entries in the wallet, throw an error
        if ( tnsNames == null || tnsNames.isEmpty() ) {
            throw new IOException(InstallCommandLineMessages.format( "ERR_WALLET_ZIP_TNS_ENTRIES_MISSING",
                                           walletZipPath.toString()  ));
        }

        // Build the prompt for the TNS entry to use.
        String tnsService = null;
        Prompt tnsAliasListPrompt = InteractiveTnsConn.builder( console, log )
                .cmdOptions( cmdOptions )
                .installType( installType )
                .build()
                .promptTnsAliasList( tnsNames, "db.wallet.zip.service" );

        // If an alias list prompt was created, prompt for the TNS entry
        if ( tnsAliasListPrompt != null ) {
            // Entry "1" is the default choice. The chosen entry's settings supply the service
            // stored under "db.wallet.zip.service".
            TextOrTextSecret promptResult = tnsAliasListPrompt.prompt( console, "1" );
            String choice = promptResult != null ? promptResult.getText() : null ;
            SecureConfiguration choiceConfig = tnsAliasListPrompt.getOptionSettings( choice );
            tnsService = choiceConfig.get( "db.wallet.zip.service" );

            return ConfigurationMap.builder()
                    .add( "db.wallet.zip.path", walletZipPath.toString())
                    .add( "db.wallet.zip.service", tnsService )
                    .build();

        } else {
            // A null alias prompt from InteractiveTnsConn stops the install with an IOException.
            throw new IOException(InstallCommandLineMessages.getString("ERR_WALLET_TNS_ENTRIES_NULL"));
        }
    }

    /**
     * Empty answers print a message and ask again without counting toward MAX_TRIES. A path to a
     * missing file counts one try, and an unreadable file throws at once. Accepted paths are
     * normalized and made absolute against the working directory, so "./w.zip" becomes
     * "<cwd>/w.zip".
     */
    private Path getWalletZipPath(String defaultValue) throws IOException {
        Path walletZipPath = null;
        boolean valid = false;
        int tries = 1;

        while ( !valid && tries <= MAX_TRIES ) {
            TextOrTextSecret promptResult = DB_WALLET_ZIP_PROMPT.prompt( console, defaultValue );
            String walletZip = promptResult != null ? promptResult.getText() : null;

            if ( NullOrEmpty.nullOrEmpty( walletZip ) ) {
                console.println(InstallCommandLineMessages.from("ERR_WALLET_ZIP_MISSING"));
            } else {
               walletZipPath = Paths.get( walletZip ).normalize().toAbsolutePath();
               if ( !Files.exists( walletZipPath )) {
                   tries++;
                   console.println( InstallCommandLineMessages.from("INFO_FILE_NOT_EXIST", walletZipPath.toString()));
                   continue;
               }

               if ( !Files.isReadable( walletZipPath )) {
                   throw new IOException(InstallCommandLineMessages.format( "ERR_WALLET_ZIP_UNREADABLE",
                                                  walletZipPath.toString() ));
               }
               valid = true;
            }
        }

        // Reached after the fifth missing-file answer, when tries has become 6.
        if ( !valid && tries > MAX_TRIES ) {
            throw new IOException(InstallCommandLineMessages.getString("ERR_MAX_TRIES_WALLET_ZIP"));
        }

        return walletZipPath;
    }

    private void displayAdbTitle() throws IOException {
        console.println(InstallCommandLineMessages.from( "PROMPT_ADB_TITLE", Version.INSTANCE.getProductName()));
    }


    /**
     * Only a null console is rejected here. The log is passed through unchecked.
     */
    public static Builder builder(CommandConsole console, Log log) throws IOException {
        if (console == null) {
            throw new IOException(InstallCommandLineMessages.get("ERR_CONSOLE_MISSING"));
        }

        return new Builder( console, log);
    }

    /**
     * A single prompt instance shared by all InteractiveAdb objects and used only by
     * getWalletZipPath.
     */
    private final static Prompt DB_WALLET_ZIP_PROMPT = Prompt.builder()
            .instruction( InstallCommandLineMessages.from("PROMPT_WALLET_ZIP"))
            .build();

    /**
     * Builder for creating an InteractiveAdb input handler
     */
    public static class Builder {
        private SecureConfiguration     cmdOptions;
        private SecureConfiguration     conf;
        private InstallType             installType;
        private DbToolsConnector        dbToolsConnector;
        private final CommandConsole    console;
        private final Log               log;

        Builder(CommandConsole console, Log log) {
            this.console = console;
            this.log = log;
        }

        /**
         * Fills defaults before construction: null cmdOptions become an empty map, and a missing
         * connector becomes the OCI connection check below.
         */
        public InteractiveAdb build() {
            if ( cmdOptions == null ) {
                cmdOptions = ConfigurationMap.empty();
            }

            if (dbToolsConnector == null) {
                // The default check opens a connection through OCIConnectionFactory with the
                // collected properties and closes it if one is returned. Any exception from
                // building or connecting reaches promptDbToolsSettings as a failed attempt.
                dbToolsConnector = props -> {
                    OCIConnectionFactory factory = new OCIConnectionFactory.Builder()
                            .properties(props)
                            .build();

                    Connection c = factory.getConnection();

                    if (c != null) {
                        c.close();
                    }
                };
            }

            return new InteractiveAdb( console, log, cmdOptions, conf, installType, dbToolsConnector);
        }

        public Builder cmdOptions( SecureConfiguration cmdOptions ) {
            this.cmdOptions = cmdOptions;
            return this;
        }

        /**
         * The value set here is passed to the constructor as the conf field.
         */
        public Builder configuration( SecureConfiguration conf ) {
            this.conf = conf;
            return this;
        }

        public Builder installType( InstallType installType ) {
            this.installType = installType;
            return this;
        }

        /**
         * Replaces the default OCI connection check with another validation of the Database Tools
         * settings.
         */
        public Builder dbToolsConnector( DbToolsConnector connector ) {
            this.dbToolsConnector = connector;
            return this;
        }

    }
}
