/*
 * Wraps a pool's configuration map so that reads also see values held in an optional wallet, and
 * lets that wallet configure a data source builder. The constructor merges the wallet's database
 * password and its other entries into the map once. Every later get, propertyNames,
 * getTextOrTextSecret, toMap, equals and hashCode call delegates to that merged map. The merged
 * map always has conf.use.wallet resolving to true.
 */
package oracle.dbtools.jdbc.pools.local;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.TextOrTextSecret;
import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.ucp.DatabaseSpecifier;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.common.wallet.WalletException;
import oracle.dbtools.conf.ConfigurationBase;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.core.jdbc.DataSourceBuilder;
import oracle.dbtools.core.jdbc.DataSourceConfigurator;
import oracle.dbtools.core.secrets.TextSecret;

class LocalPoolConfiguration extends ConfigurationBase
		implements SecureConfiguration, DataSourceConfigurator {
	private final SecureConfiguration conf;
	private final Wallet wallet;

	public LocalPoolConfiguration(
			final ConfigurationMap conf,
			final Wallet wallet) {
		// The merge happens only here, so later changes to the wallet are not seen by get; the
		// wallet itself is kept for configure.
		this.conf = withObsfuscatedPassword(conf, wallet);
		this.wallet = wallet;
	}

	@Override
	public void configure(final DataSourceBuilder<?> dataSourceBuilder)
			throws SQLException, IOException {
		// A null wallet leaves the builder as it is.
		if (wallet != null) {
			wallet.configure(dataSourceBuilder);
		}
	}

	@Override
	public boolean equals(final Object obj) {
		return conf.equals(obj);
	}

	@Override
	public String get(final String name) {
		return conf.get(name);
	}

	@Override
	public int hashCode() {
		return conf.hashCode();
	}

	@Override
	public Iterable<String> propertyNames() {
		return conf.propertyNames();
	}

	@Override
	public TextOrTextSecret getTextOrTextSecret(final String name) {
		return conf.getTextOrTextSecret(name);
	}

	@Override
	public Map<String, TextOrTextSecret> toMap() {
		return conf.toMap();
	}
	
	/**
	 * Entries with these prefixes are skipped by the generic copy loop below; the password reaches
	 * the map only through the specifier and username lookup.
	 */
	private static boolean syntheticSecret(final String secretName) {
		return secretName.startsWith("oracle.security.client.connect_string")
		  || secretName.startsWith("oracle.security.client.username")
		  || secretName.startsWith("oracle.security.client.password");
	}

	// Add the wallet's password for the configured database and user, plus the other wallet secrets
	private static ConfigurationMap withObsfuscatedPassword(
			final ConfigurationMap existing, final Wallet wallet) {
		ConfigurationMap.Builder modified = null;
		if (wallet != null) {
			// The password lookup needs both a database specifier and db.username; if either is
			// missing it is skipped, but the other wallet entries are still copied.
			final DatabaseSpecifier specifier = DatabaseSpecifier.from(existing);
			if (specifier != null) {
				final String user = existing.get("db.username");
				if (user != null) {
					try {
						final TextSecret secret = wallet.getSecret(specifier.toString(),
								user);
						if (secret != null) {
							// The builder is created lazily, so modified stays null when the
							// wallet yields nothing usable.
							modified = existing.modify();
							modified.add("db.password", secret);
						}
					} catch (IllegalArgumentException ie) {
						// wallet.getSecret may throw IllegalArgumentException
						FallbackLog.log().finest(ie);
					} catch (WalletException e) {
						// A failed password lookup is only logged; the entry loop still runs.
						FallbackLog.log().finest(e);
					}
				}
			}
			// Add the wallet entries that are not synthetic client credentials
			for (final String entryName : wallet.secrets()) {
				if (!syntheticSecret(entryName)) {
					try {
						final TextOrTextSecret textOrTextSecret = 
								wallet.getTextOrTextSecret(entryName);
						if (textOrTextSecret != null) {
							if (modified == null) {
								modified = existing.modify();
							}
							// Secrets are added as TextSecret and plain entries as String, so each
							// keeps its kind in the merged map.
							if (textOrTextSecret.isSecret()) {
								final TextSecret secret = textOrTextSecret.getSecret();
								modified.add(entryName, secret);
							} else {
								final String plainText = textOrTextSecret.getText();
								modified.add(entryName, plainText);
							}
						}
					} catch (WalletException e) {
						// A failing entry is skipped and the remaining entries are still
						// processed.
						FallbackLog.log().finest(e);
					}
						
				}
			}
		}
		// For example, with nothing merged and conf.use.wallet absent, the "false" default parses
		// to false, so a copy with "true" is returned. If it already parses to true, the same map
		// is returned.
		if (modified == null) {
			// Avoid building another map instance unnecessarily.
			final boolean useWalletConfigured = PrimitiveTypes.valueOf(
					existing.get("conf.use.wallet", "false"), Boolean.class);
			if (useWalletConfigured) {
				return existing;
			}
			// However, we probably need to make a modified copy simply
			// to set the conf.use.wallet setting
			return existing.modify()
					.add("conf.use.wallet", "true").build();
		}
		modified.add("conf.use.wallet", "true");
		return modified.build();
	}
}
