package oracle.dbtools.common.wallet;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.common.SecretImpl;
import oracle.dbtools.common.TextOrTextSecret;
import oracle.dbtools.common.ucp.DatabaseSpecifier;
import oracle.dbtools.common.util.SecretsUtil;
import oracle.dbtools.core.jdbc.DataSourceBuilder;
import oracle.dbtools.core.secrets.TextSecret;

/**
 * Named secrets, among them database credentials: a credential N is the three entries
 * oracle.security.client.connect_stringN, .usernameN and .passwordN, the password of a user of the
 * database the connect string (a {@link DatabaseSpecifier}) names.
 */
public final class Wallet {
	/**
	 * Credential N is the entries named by these prefixes followed by N; whatever follows the
	 * prefix is the index.
	 */
	private static final String CONNECT_STRING = "oracle.security.client.connect_string";
	private static final String USERNAME = "oracle.security.client.username";
	private static final String PASSWORD = "oracle.security.client.password";

	private final Map<String, TextSecret> entries;

	/**
	 * The map is kept, not copied; modify and Builder.build hand over fresh copies, so a built
	 * wallet never changes.
	 */
	private Wallet(Map<String, TextSecret> entries) {
		this.entries = entries;
	}

	public static Builder builder() {
		return new Builder(new LinkedHashMap<>());
	}

	public Builder modify() {
		// A copy, so changes through the builder leave this wallet as it is.
		return new Builder(new LinkedHashMap<>(entries));
	}

	/**
	 * @return the entry's secret, or null when there is no such entry
	 */
	public TextSecret getSecret(String name) {
		return entries.get(name);
	}

	/**
	 * @return the password of the user's credential for the connect string, or null when there is
	 *         none
	 * @throws WalletException when that credential has no password entry
	 */
	public TextSecret getSecret(String connectString, String user) throws WalletException {
		// A missing connect string or user is a caller error, unlike a credential that is absent,
		// which gives null.
		if (connectString == null || user == null) {
			throw new IllegalArgumentException("A credential needs a connect string and a user");
		}
		String index = credential(entries, connectString, user);
		if (index == null) {
			return null;
		}
		TextSecret password = entries.get(PASSWORD + index);
		// A matching connect string and user without a password entry makes an inconsistent
		// wallet, so this fails instead of returning null.
		if (password == null) {
			throw new WalletException("The credential " + index + " of " + connectString + " has no password");
		}
		return password;
	}

	/**
	 * @return the entry as a secret, or null when there is no such entry
	 */
	public TextOrTextSecret getTextOrTextSecret(String name) throws WalletException {
		TextSecret secret = entries.get(name);
		return secret == null ? null : new SecretImpl(secret);
	}

	/**
	 * @return the names of the entries
	 */
	public Iterable<String> secrets() {
		// A read-only view in insertion order; callers cannot add or remove entries through it.
		return Collections.unmodifiableSet(entries.keySet());
	}

	/**
	 * @return the connect strings of the credentials
	 */
	public Collection<String> serviceAliases() {
		// Insertion order is kept, and a connect string shared by several credentials is listed
		// once.
		Set<String> aliases = new LinkedHashSet<>();
		entries.forEach((name, secret) -> {
			if (name.startsWith(CONNECT_STRING)) {
				aliases.add(SecretsUtil.decryptSecret(secret));
			}
		});
		return aliases;
	}

	/**
	 * Gives a data source that has no credentials those of the wallet's only credential: its user
	 * and password, and the URL of its connect string. A data source with credentials, or a wallet
	 * with no or several credentials, leaves the data source as it is.
	 */
	public void configure(DataSourceBuilder<?> dataSourceBuilder) {
		// The index of each credential: an entry named with the prefix and then 1 gives "1".
		List<String> indexes = entries.keySet().stream().filter(name -> name.startsWith(CONNECT_STRING))
				.map(name -> name.substring(CONNECT_STRING.length())).toList();
		// With no credential, or several, the choice would be ambiguous, so nothing is configured.
		String index = indexes.size() == 1 ? indexes.get(0) : null;
		if (index != null && !dataSourceBuilder.hasCredentials() && entries.containsKey(USERNAME + index)
				&& entries.containsKey(PASSWORD + index)) {
			// URL and user are decrypted to text, while the password is passed on as a secret.
			dataSourceBuilder.url("jdbc:oracle:thin:@" + SecretsUtil.decryptSecret(entries.get(CONNECT_STRING + index)))
					.user(SecretsUtil.decryptSecret(entries.get(USERNAME + index)))
					.password(entries.get(PASSWORD + index));
		}
	}

	private static String credential(Map<String, TextSecret> entries, String connectString, String user) {
		for (Map.Entry<String, TextSecret> entry : entries.entrySet()) {
			// The first credential in entry order wins. Its connect string must match exactly, but
			// the user name may differ in case.
			if (entry.getKey().startsWith(CONNECT_STRING)
					&& connectString.equals(SecretsUtil.decryptSecret(entry.getValue()))) {
				String index = entry.getKey().substring(CONNECT_STRING.length());
				TextSecret name = entries.get(USERNAME + index);
				// A credential without a username entry never matches.
				if (name != null && user.equalsIgnoreCase(SecretsUtil.decryptSecret(name))) {
					return index;
				}
			}
		}
		return null;
	}

	public static final class Builder {
		private final Map<String, TextSecret> entries;

		private Builder(Map<String, TextSecret> entries) {
			this.entries = entries;
		}

		public Builder set(String name, TextSecret secret) {
			entries.put(name, secret);
			return this;
		}

		/**
		 * Keeps a copy of the characters and erases them.
		 */
		public Builder set(String name, char[] secret) {
			return set(name, SecretsUtil.toTextSecret(secret, true));
		}

		/**
		 * Sets the password of the user's credential for the database, adding the credential when
		 * there is none.
		 */
		public Builder set(DatabaseSpecifier database, String user, TextSecret password) {
			String index = credential(entries, database.specifier(), user);
			if (index == null) {
				// Takes the lowest free index from 1 up: with credentials 1 and 3 present, the new
				// one is 2.
				int next = 1;
				while (entries.containsKey(CONNECT_STRING + next)) {
					next++;
				}
				// Connect string and user go through set(String, char[]), which erases the arrays
				// toCharArray made.
				index = String.valueOf(next);
				set(CONNECT_STRING + index, database.specifier().toCharArray());
				set(USERNAME + index, user.toCharArray());
			}
			// An existing credential keeps its connect string and username; only the password is
			// replaced.
			return set(PASSWORD + index, password);
		}

		public Builder remove(String name) {
			entries.remove(name);
			return this;
		}

		/**
		 * Removes the user's credential for the database, if there is one.
		 */
		public Builder remove(DatabaseSpecifier database, String user) {
			// Found just as in getSecret, so the user name may differ in case; all three entries
			// of that index go.
			String index = credential(entries, database.specifier(), user);
			if (index != null) {
				entries.remove(CONNECT_STRING + index);
				entries.remove(USERNAME + index);
				entries.remove(PASSWORD + index);
			}
			return this;
		}

		public Wallet build() {
			// A copy, so the builder can keep changing without affecting a wallet already built.
			return new Wallet(new LinkedHashMap<>(entries));
		}
	}
}
