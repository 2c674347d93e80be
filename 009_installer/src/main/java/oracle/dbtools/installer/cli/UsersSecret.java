/*
 * Collects passwords for the user-name options given on the command line and returns them as
 * configuration entries for the properties files. getUsersSecret asks getUsers which option keys
 * apply, then for each one prompts through secret and adds user and password settings to a
 * ConfigurationMap. A missing user value or password raises an IOException with a translated
 * message. Instances come from Builder, which rejects a null console and replaces absent options
 * with an empty configuration.
 */
package oracle.dbtools.installer.cli;

import java.io.EOFException;
import java.io.IOException;
import java.util.Set;

import oracle.dbtools.cmdline.Prompt;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.cmdline.io.CommandPrompt;
import oracle.dbtools.cmdline.io.CommandPromptValue;
import oracle.dbtools.cmdline.io.MissingCommandPromptValueException;
import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.immutables.ImmutableSet;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.SecretsUtil;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.installer.api.InstallType;
import oracle.dbtools.installer.conn.UserConnect;
import oracle.dbtools.plugin.api.i18n.Translatable;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Supports providing user password information from either the command line,
 * via a file or prompting.
 *
 */
public class UsersSecret {
    private final CommandConsole console;

    /**
     * Supplies the user names and the password-stdin flag that secret uses to choose its error
     * message.
     */
    private final SecureConfiguration commandOptions;

    private final InstallType installType;

    private final Log log;

    private static final String NEW_LINE = "\n";
    /**
     * Prompt name used for every password prompt, both transient and stored.
     */
    private static final String SECURE_NAME = "secureNonInteractive";

    public UsersSecret(CommandConsole console, Log log, SecureConfiguration installOptions, InstallType installType) {
        this.console = console;
        this.log = log;
        this.commandOptions = installOptions;
        this.installType = installType;
    }

    /**
     * Returns an empty map when no user option applies. Otherwise every selected option must yield
     * a non-empty password, and every option except proxy-user also needs a non-empty user value.
     * The first failure throws an IOException, so no partial map is returned.
     */
    public SecureConfiguration getUsersSecret() throws Exception {
        ConfigurationMap.Builder userMap = ConfigurationMap.builder();
        Set<String> userOptions = getUsers();
        if (userOptions.isEmpty()) {
            return ConfigurationMap.empty();    //No users - nothing to modify in properties
        }
        for (String option : userOptions) {
            if ("admin-user".equals(option)) {
                // The admin-user value passes through UserConnect.checkUsername before the
                // emptiness test. Its password is prompted as TRANSIENT_PASSWORD, so secret builds
                // a usedPassword prompt instead of a storedPassword one.
                String adminUser = UserConnect.checkUsername(commandOptions.get(option));
                if (!NullOrEmpty.nullOrEmpty(adminUser)) {
                    Translatable msg = InstallCommandLineMessages.from("PROMPT_DB_PASSWORD", adminUser);
                    TextSecret pwd = secret(console, Prompt.Type.TRANSIENT_PASSWORD, msg, option);
                    if (!SecretsUtil.isNullOrEmpty(pwd)) {
                        userMap.add("sys.user", adminUser);
                        userMap.add("sys.password", pwd);
                    }
                    else {
                        throw new IOException(InstallCommandLineMessages.format("ERR_PASSWORD", option, commandOptions.get(option)));
                    }
                }
                else {
                    throw new IOException(InstallCommandLineMessages.format("ERR_CMD_OPTION_ARG_MISSING", option));
                }
            }
            else if ("proxy-user".equals(option)) {
                // The proxy-user option's value is never read; the public user name
                // ORDS_PUBLIC_USER is always written together with the prompted password.
                Translatable msg = InstallCommandLineMessages.from("PROMPT_PROXY_USER_PASSWORD");
                TextSecret pwd = secret(console, Prompt.Type.PASSWORD, msg, option);
                if (!SecretsUtil.isNullOrEmpty(pwd)) {
                    userMap.add("db.username", "ORDS_PUBLIC_USER")
                            .add("user.name.public", "ORDS_PUBLIC_USER")
                            .add("user.public.password", pwd);
                }
                else {
                    throw new IOException(InstallCommandLineMessages.format("ERR_PASSWORD", option, commandOptions.get(option)));
                }
            }
            else if ("db-user".equals(option)) {
                String dbUser = commandOptions.get(option);
                if (!NullOrEmpty.nullOrEmpty(dbUser)) {
                    Translatable msg = InstallCommandLineMessages.from("PROMPT_DB_PASSWORD", dbUser);
                    TextSecret pwd = secret(console, Prompt.Type.PASSWORD, msg, option);
                    if (!SecretsUtil.isNullOrEmpty(pwd)) {
                        // For INSTALL_ADB the name is stored exactly as given, even when it
                        // matches the public user, so the public-user keys are not added. For
                        // other types, a case-insensitive match such as "ords_public_user" is
                        // stored as "ORDS_PUBLIC_USER" along with user.name.public and
                        // user.public.password.
                        if (installType != null && installType == InstallType.INSTALL_ADB) {
                            userMap.add("db.username", dbUser);
                        }
                        else if ("ORDS_PUBLIC_USER".equalsIgnoreCase(dbUser)) {
                            userMap.add("db.username", "ORDS_PUBLIC_USER")
                                    .add("user.name.public", "ORDS_PUBLIC_USER")
                                    .add("user.public.password", pwd);
                        }
                        else {
                            userMap.add("db.username", dbUser);
                        }
                        // db.password is added in every branch above, so it is always paired with
                        // db.username.
                        userMap.add("db.password", pwd);
                    }
                    else {
                        throw new IOException(InstallCommandLineMessages.format("ERR_PASSWORD", option, commandOptions.get(option)));
                    }
                }
                else {
                    throw new IOException(InstallCommandLineMessages.format("ERR_CMD_OPTION_ARG_MISSING", option));
                }
            }
            else if ("gateway-user".equals(option)) {
                // Only the gateway password is stored; the gateway user name stays in the command
                // options and is not copied into this map.
                String gatewayUser = commandOptions.get("gateway-user");
                if (!NullOrEmpty.nullOrEmpty(gatewayUser)) {
                    Translatable msg = InstallCommandLineMessages.from("PROMPT_GATEWAY_DB_PASSWORD", gatewayUser);
                    TextSecret pwd = secret(console, Prompt.Type.PASSWORD, msg, option);
                    if (!SecretsUtil.isNullOrEmpty(pwd)) {
                        userMap.add("gateway.password", pwd);
                    }
                    else {
                        throw new IOException(InstallCommandLineMessages.format("ERR_PASSWORD", option, commandOptions.get(option)));
                    }
                }
                else {
                    throw new IOException(InstallCommandLineMessages.format("ERR_CMD_OPTION_ARG_MISSING", option));
                }
            }
        }
        return userMap.build();
    }

    private TextSecret secret(CommandConsole console,
            Prompt.Type passwordType,
            Translatable msg,
            String cmdOption) throws Exception {
        // The prompt kind depends only on the password type: TRANSIENT_PASSWORD uses usedPassword,
        // and every other type uses storedPassword.
        boolean isTransient = Prompt.Type.TRANSIENT_PASSWORD == passwordType;
        try {
            CommandPrompt<char[]> passwordInput = isTransient ? CommandPrompt.usedPassword(SECURE_NAME, msg) : CommandPrompt.storedPassword(SECURE_NAME, msg);
            CommandPromptValue<char[]> password = console.get(passwordInput);
            // A null reply returns null, which getUsersSecret treats as an empty password and
            // reports with ERR_PASSWORD.
            if (password == null) {
                return null;
            }
            return SecretsUtil.toTextSecret(password.get(), true);
        }
        catch (EOFException exEOF) {
            throw new IOException(NEW_LINE + InstallCommandLineMessages.format("ERR_PASWORD_MISSING", cmdOption));
        }
        catch (MissingCommandPromptValueException | NullPointerException ex) {
            if (commandOptions.containsKey("password-stdin")) {
                throw new IOException(NEW_LINE + InstallCommandLineMessages.format("ERR_PASWORD_MISSING", cmdOption));
            }
            else {
                throw new IOException(NEW_LINE + InstallCommandLineMessages.format("ERR_PASSWORD_STDIN", cmdOption));
            }
        }
        catch (Exception e) {
            // Any other failure is logged with the option's value, or an empty string when that
            // value is absent, and the original exception is rethrown unchanged.
            final String arg = commandOptions.get(cmdOption);
            log.severe(NEW_LINE + InstallCommandLineMessages.format("ERR_PASSWORD", cmdOption, arg == null ? "" : arg));
            throw e;
        }
    }

    /**
     * Walks every command option key and keeps only those that need a password. admin-user,
     * proxy-user and db-user always qualify. gateway-user qualifies only for INSTALL_ADB or when
     * gateway-mode equals "direct" in any case, so gateway-mode "DIRECT" includes it, while a
     * non-ADB install without gateway-mode skips it.
     */
    private Set<String> getUsers() {
        ImmutableSet.Builder<String> optionsMap = Immutables.sets().builder();
        // Check for all options that can have passwords and confirm returned
        for (String key : commandOptions.toMap().keySet()) {
            if ("admin-user".equals(key) ||
                    "proxy-user".equals(key) ||
                    "db-user".equals(key) ||
                    ("gateway-user".equals(key) && installType == InstallType.INSTALL_ADB) ||
                    ("gateway-user".equals(key) && "direct".equalsIgnoreCase(commandOptions.get("gateway-mode")))) {
                optionsMap.add(key);
                log.fine("** Added user=" + key);
            }
        }
        return optionsMap.build();
    }


    /**
     * Obtains initial instance of the Builder from the caller.
     * @param console
     * @param log
     * @return
     * @throws IOException
     */
    public static Builder builder(CommandConsole console, Log log) throws IOException {
        // A null console is rejected here, so a UsersSecret built through this factory always has
        // a console to prompt on.
        if (console == null) {
            throw new IOException(InstallCommandLineMessages.get("ERR_CONSOLE_MISSING"));
        }
        return new Builder(console, log);
    }

    /**
     * Builder class. Allows setting of properties of interest.
     *
     */
    public static class Builder {
        SecureConfiguration cmdOptions;
        InstallType installType;
        private final CommandConsole console;
        private final Log log;

        Builder(CommandConsole console, Log log) {
            this.console = console;
            this.log = log;
        }

        /**
         * Obtain an instance of the UsersSecret class.
         * @return instance of UsersSecret
         */
        public UsersSecret build() {
            // An empty default means getUsers finds no keys, and getUsersSecret then returns an
            // empty map instead of failing on null options.
            if (this.cmdOptions == null) {
                this.cmdOptions = ConfigurationMap.empty();
            }
            return new UsersSecret(this.console, this.log, this.cmdOptions, this.installType);
        }

        /**
         * Set the options specified from the command line.
         * @param cmdOptions
         * @return builder
         */
        public Builder commandOptions(SecureConfiguration cmdOptions) {
            this.cmdOptions = cmdOptions;
            return this;
        }

        /**
         * If this is never called, installType stays null, and both the ADB check in
         * getUsersSecret and the gateway-user ADB check in getUsers evaluate to false.
         */
        public Builder installerType(InstallType installType) {
            this.installType = installType;
            return this;
        }
    }
}
