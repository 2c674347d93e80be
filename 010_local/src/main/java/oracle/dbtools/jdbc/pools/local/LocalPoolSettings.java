package oracle.dbtools.jdbc.pools.local;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.ucp.DatabaseSpecifier;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.PrintTrait;
import oracle.dbtools.common.util.SecretsUtil;
import oracle.dbtools.common.util.Validator;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.common.wallet.WalletException;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.jdbc.pools.JDBCPoolMessages;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;

/**
 * API providing mechanisms to support ORDS CLI set and set secret commands.
 */
public class LocalPoolSettings {
	/**
	 * Performs the CLI set and secret commands against either the pool folder or the global
	 * folder, printing results to out or the log.
	 */
	private final LocalPoolConfigDependencies deps;
	private final boolean global;
	private final Path poolFolder;
	private final PrintTrait out;
	private final Map<String, ConfigurationSetting> settings;
	
	/**
	 * Name of the CLI command: ords config info
	 */
	final static String CLI_CONFIG_INFO = "ords config info";
	
	/**
	 * Prefix of the CLI command: ords config secret 
	 */
	private static final String CLI_CONFIG_SECRET = "ords config secret ";
	
	/**
	 * Prefix of the CLI command: ords config set 
	 */
	private static final String CLI_CONFIG_SET = "ords config set ";
	
	/**
	 * Name of the folder for global settings
	 */
	private static final String GLOBAL_FOLDER = "global";
	

	private static final String SECRET_VALUE_MASK = "******";
	
	/**
	 * Constructor
	 * @param deps the context of the pool
	 * @param settings the settings available in the context
	 * @param poolFldr the directory where to find the pool details
	 * @param global indicate if updating global setting
	 */
	public LocalPoolSettings(final LocalPoolConfigDependencies deps, final Map<String, ConfigurationSetting> settings,
			final Path poolFldr, final boolean global, PrintTrait out) {
		this.deps = deps;
		this.settings = settings;
		// A null pool folder falls back to the default pool folder, so poolFolder is never null
		// after construction when deps supplies one.
		this.poolFolder = poolFldr == null ? deps.defaultPoolFolder() : poolFldr;
		this.global = global;
		this.out = out;
	}
	
	/**
	 * Assign value to a setting and add it to the appropriate file depending if global or pool
	 * specific
	 * @param name the name of the setting
	 * @param valueIn the value to set to the setting. Must not be null.
	 * @param showNoChanges display a message if the settings value and the new one are the same
	 * @throws Exception thrown if anything goes wrong.
	 */
	public void updateSetting(final String name, final String valueIn, boolean showNoChanges) throws Exception {
		if (NullOrEmpty.nullOrEmpty(name)) {
			throw new IllegalArgumentException(JDBCPoolMessages.getString("MISSING_KEY_ARGUMENT"));
		}
		if (valueIn == null) {
			throw new IllegalArgumentException(JDBCPoolMessages.format("MISSING_VALUE_ARGUMENT", name));
		}

		final ConfigurationSetting setting = settings.get(name);
		// An unknown name is treated as not secret, so it can be set as plain text after the name
		// check below.
		final boolean isSecret = setting != null && setting.isSecure();
		if (isSecret) {
			final String arg1 = CLI_CONFIG_SET + name;
			final String arg2 = CLI_CONFIG_SECRET + name;
			throw new IllegalArgumentException(JDBCPoolMessages
					.from("SET_SECRET_NOT_ALLOWED", arg1, arg2)
					.toString());
		}
		
		if (setting == null) {
			// Set allow loading of nonspecific settings. Just make sure the name matches the
			// expectation for configuration names.
			final String regEx = "^[a-zA-Z0-9\\|]+((\\.?|_?|\\|?|\\/?|\\$?)[a-zA-Z0-9\\|]+)*$";
			if (!name.matches(regEx)) {
				throw new IllegalArgumentException(
						JDBCPoolMessages.format("INVALID_SETTING_NAME", name));
			}
			out(JDBCPoolMessages.from("LOCAL_POOL_CONFIG_UKNOWN_SETTING",
					name, CLI_CONFIG_INFO).toString());
		} else if (!NullOrEmpty.nullOrEmpty(valueIn)) {
			final Validator.ValidateRespond resp = Validator.isValid(setting, valueIn);
			if (!resp.isValid()) {
				throw new IllegalArgumentException(JDBCPoolMessages.format(
						"INVALID_SETTING_VALUE", name, valueIn, resp.getMessage()));
			}
		}
		// A setting marked global always goes to the global settings even when the pool flag is
		// off; unknown settings go to the pool unless global was requested.
		final boolean isPoolSpecific = !global && (setting == null || !setting.isGlobal());
		final LocalPoolLocator locator = new LocalPoolLocator(deps.configurationContext(),
				deps.wallets(), null, poolFolder);
		final String value = Validator.normalize(setting, valueIn);
		if (isPoolSpecific) {
			final String existingVal = locator.conf().get(name);
			// Writing and the change message happen only when the normalized value differs from
			// the stored one; a null stored value always counts as a change.
			if (!value.equals(existingVal)) {
				locator.set(name, value); // locator.set(name, value) only update pool configuration
				out(JDBCPoolMessages.format("LOCAL_POOL_CONFIG_SET_POOL_SPECIFIC_MESSAGE", name, value, locator.name()));
			} else if (showNoChanges) {
				out(JDBCPoolMessages.format("LOCAL_CONFIG_NO_UPDATES", name, locator.name()));
			}
		} else {
			final String existingVal = deps.globalSettings().get(name);
			if (!value.equals(existingVal)) {
				deps.set(name, value);
				out(JDBCPoolMessages.format("LOCAL_POOL_CONFIG_SET_GLOBAL_MESSAGE", name, value));
			} else if (showNoChanges) {
				out(JDBCPoolMessages.format("LOCAL_CONFIG_GLOBAL_NO_UPDATES", name));
			}
		}
	}
	
	/**
	 * Add a secret to the configuration. It is a password to a database schema. The secret name
	 * is built on the provided setting name and the specified username.
	 * @param settingName the name of the wallet entry to update
	 * @param secret the value of the secret 
	 * @throws IOException if an unexpected error happen.
	 */
	public void updateSecret(final String settingName, final TextSecret secret) throws IOException {
		updateSecret(settingName, secret, null);
	}
	
	/**
	 * Add a secret to the configuration. It is a password to a database schema. The secret name
	 * is built on the provided setting name and the specified username.
	 * @param settingName the name of the wallet entry to update
	 * @param secret the value of the secret 
	 * @param username the username part of the password secret 
	 * @throws IOException if an unexpected error happen.
	 */
	public void updateSecret(final String settingName, final TextSecret secret, final String username)
			throws IOException {
		final LocalPoolLocator poolLocator = new LocalPoolLocator(deps.configurationContext(),
					deps.wallets(), null, poolFolder);
		
		final String secretName = settingName;
		boolean updateWallet = false;
		// The wallet is read from and written back to the same folder, global or pool, so a secret
		// never moves between the two.
		final Path folder = global ? globalFolder() : poolFolder;
		final Wallet existing = deps.wallets().read(folder);
		final Wallet.Builder modified = existing == null ? Wallet.builder() : existing.modify();
		
		final boolean isDatabasePassword = "db.password".equals(secretName);
		if (isDatabasePassword) {
			/*
			 * It is a secret for accessing a database schema. The secret name is built on the provided
			 * setting name. By default it is using the db.username of the connection. If an username
			 * is specified alongside the setting's name than the secret name is built using that one. The
			 * secret name should contain also the database unique identifier of the database.
			 */
			
			final SecureConfiguration conf = poolLocator.conf();
			
			final DatabaseSpecifier fromConf = DatabaseSpecifier.from(conf);
			final DatabaseSpecifier specifier;
			// With no specifier in the pool configuration, a wallet holding exactly one service
			// alias supplies it; with zero or several aliases no specifier is guessed.
			if (fromConf == null && existing != null && existing.serviceAliases().size() == 1) {
				// There is a single alias in the wallet; it may not be referenced in
				// the pool configuration.
				specifier = DatabaseSpecifier.from(Iterables.first(existing.serviceAliases()));
			} else {
				specifier = fromConf;
			}
			if (specifier == null) {
				// Without a specifier the password is stored under the plain name db.password
				// instead of a per-database, per-user entry.
				if (!samePassword(existing, secretName, null, secret)) {
					modified.set(secretName, secret);
					updateWallet = true;
				}
			} else {
				// An explicit username takes priority, then db.username, then ORDS_PUBLIC_USER.
				final String user = username != null ? username : conf.get("db.username", "ORDS_PUBLIC_USER");
				if (!samePassword(existing, specifier.specifier(), user, secret)) {
					modified.set(specifier, user, secret);
					updateWallet = true;
				}
			}
		} else {
			// Set allow loading of nonspecific settings
			final ConfigurationSetting setting = settings.get(settingName);
			// Names ending in |db.password are accepted silently as user-specific password
			// entries; other unknown names only print a warning and are still stored.
			if (setting == null && !specialSecureSetting(settingName)) {
				out(JDBCPoolMessages.from("LOCAL_POOL_CONFIG_UKNOWN_SETTING",
						settingName, CLI_CONFIG_INFO).toString());
			}
			if (!samePassword(existing, secretName, null, secret)) {
				modified.set(secretName, SecretsUtil.toChar(secret));
				updateWallet = true;
			}
		}

		// The wallet is rewritten only when a value changed, and the printed value is always
		// masked.
		if (updateWallet) {
			final String name = global ? "global" : poolLocator.name();
			deps.wallets().write(folder, modified.build());
			poolLocator.checkGlobalSettingsFile();
			poolLocator.checkDatabasesFolder();
			out(JDBCPoolMessages.format("LOCAL_POOL_CONFIG_SET_POOL_SPECIFIC_MESSAGE", secretName, SECRET_VALUE_MASK, name));
		}
	}

	/**
	 * Path to the global folder that should store the global wallet
	 * @return where the global wallet should be stored
	 */
	private Path globalFolder() {
		// Assumes the pool folder sits two levels below the configuration root; for example a pool
		// folder ending in databases/default resolves to a global folder next to databases.
		return poolFolder.getParent().getParent().resolve(GLOBAL_FOLDER);
	}

	/**
	 * 
	 * @param settingName the secure setting to be tested
	 * @return true if it is one of the special secure setting
	 * 		false if it is a valid setting
	 */
	private boolean specialSecureSetting(final String settingName) {
		if (settingName != null 
				&& settingName.endsWith("|db.password")) {
			return true;
		}
		return false;
	}
	
	/**
	 * Remove the specified secret from the wallet. The secret should be identified by its name.
	 * 
	 * @param settingName the name of the secret to remove
	 * 
	 * @throws Exception thrown if anything goes wrong.
	 */
	public void removeSecret(final String settingName) throws Exception {
		final LocalPoolLocator poolLocator = new LocalPoolLocator(deps.configurationContext(),
				deps.wallets(), null, poolFolder);
		final String secretName = settingName;
		final boolean isDatabasePassword = "db.password".equals(secretName);
		final SecureConfiguration conf = poolLocator.conf();
		final Path folder = global ? globalFolder() : poolFolder;
		final Wallet existing = deps.wallets().read(folder);
		final Wallet.Builder modified = existing == null ? Wallet.builder() : existing.modify();
		if (isDatabasePassword) {
			/*
			 * It is a secret for accessing a database schema. The secret name is built on the provided
			 * setting name and the db.username of the connection. The secret name should contain also
			 * the database unique identifier of the database.
			 */
			
			final DatabaseSpecifier fromConf = DatabaseSpecifier.from(conf);
			final DatabaseSpecifier specifier;
			if (fromConf == null && existing != null && existing.serviceAliases().size() == 1) {
				// There is a single alias in the wallet; it may not be referenced in
				// the pool configuration.
				specifier = DatabaseSpecifier.from(Iterables.first(existing.serviceAliases()));
			} else {
				specifier = fromConf;
			}
			if (specifier == null) {
				modified.remove(secretName);
			} else {
				// Unlike updateSecret, no explicit username is taken here, so only the entry for
				// db.username or ORDS_PUBLIC_USER is removed.
				final String user = conf.get("db.username", "ORDS_PUBLIC_USER");
				modified.remove(specifier, user);
			}
		} else {
			modified.remove(secretName);
		}
		// The wallet is written even when nothing was removed, and a missing wallet is replaced by
		// an empty one.
		deps.wallets().write(folder, modified.build());
	}
	
	/**
	 * Check if the existing password associated with a specific alias is same with the given encrypted password.
	 *
	 * @param existing The original wallet that contains all alias with the encrypted password.
	 * @param alias The alias would like to search on.
	 * @param username The username tied to alias if any.
	 * @param encryptedPwd The encrypted password would like to compare with.
	 * @return true if the given encrypted password matches the existing encrypted password with given alias.	
	 * @throws WalletException if the wallet cannot be read
	 * 
	 */
	private boolean samePassword(final Wallet existing, final String alias, final String username,
			final TextSecret encryptedPwd)
			throws WalletException {
		// A missing wallet, an empty stored secret or a rejected lookup all count as different,
		// which forces a write.
		if (existing == null) {
			return false;
		}
		try {
			// An empty username selects the single-name lookup used for entries without a user.
			final TextSecret secret = NullOrEmpty.nullOrEmpty(username)
					? existing.getSecret(alias)
					: existing.getSecret(alias, username);
			if (SecretsUtil.isNullOrEmpty(secret)) {
    			return false;
    		}
    		return SecretsUtil.areSecretsEqual(secret, encryptedPwd);
    	} catch (final IllegalArgumentException e) {
    		/*
    		 * The wallet lookup may throw this exception; treat it as no match.
    		 */
    		return false;
    	}
	}
	
	/**
	 * Write a message to the out stream associated to the instance of the class or if
	 * the out is not configured use an info log
	 * @param msg the message to be displayed
	 * @throws IOException if anything goes wrong.
	 */
	private void out(final String msg) throws IOException {
		// Messages go to the configured printer when present, otherwise to the info log, so
		// non-interactive callers still record them.
		if (out != null) {
			out.println(msg);
		} else {
			deps.log().info(msg);
		}
	}
	
	/**
	 * Gets an instance of {@link LocalPoolSettings} Builder.
	 * @param deps the context of the pool
	 * @param settings the settings available in the context
	 * @return returns an instance of {@link LocalPoolSettings} Builder.
	 * @throws Exception thrown if anything goes wrong.
	 */
	public static Builder builder(final LocalPoolConfigDependencies deps, final Map<String, ConfigurationSetting> settings) 
			throws Exception {
		// Settings are required because set and secret commands look names up in them to decide
		// secrecy, validation and scope.
		if (settings == null || settings.isEmpty()) {
			throw new IllegalArgumentException("The configuration settings cannot be null or empty.");
		}
		if (deps == null) {
			throw new IllegalArgumentException("The dependencies cannot be null or empty.");
		}
		return new Builder(deps, settings);
	}
	
	/**
	 * Builder for {@link LocalPoolSettings} API.
	 */
	public static class Builder {
		private boolean global;
		private Path poolFldr;
		private PrintTrait out;
		private final LocalPoolConfigDependencies deps;
		private final Map<String, ConfigurationSetting> settings;
		
		Builder(final LocalPoolConfigDependencies deps, final Map<String, ConfigurationSetting> settings) {
			this.deps = deps;
			this.settings = settings;
		}
		
		/**
		 * Build an instance of {@link LocalPoolSettings}.
		 */
		public LocalPoolSettings build() 
			{
				return new LocalPoolSettings(deps, settings, poolFldr, global, out);
			}
		
		/**
		 * Configure the pool folder.
		 */
		public Builder poolFolder(final Path poolFldr) {
			this.poolFldr = poolFldr;
			return this;
		}
		
		/**
		 * Configure if the set or set secret should be for the global settings.
		 */
		public Builder global(final boolean global) {
			this.global = global;
			return this;
		}
		
		/**
		 * Configure the PrintTrait object that will report messages.
		 */
		public Builder out(final PrintTrait out) {
			this.out = out;
			return this;
		}
	}
}
