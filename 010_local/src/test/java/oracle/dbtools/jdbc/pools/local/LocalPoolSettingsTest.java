/*
 * Exercises LocalPoolSettings against a configuration folder in a per-test temporary directory. It
 * checks that plain settings are validated and written to pool.xml or global/settings.xml, that
 * secrets go only to wallets, and that the resulting pool opens a JDBC connection chosen by URL.
 * Each test builds a fresh Services container with LocalPoolsModule bound to that folder. It then
 * creates settings objects for the pool folder databases/p1, in pool or global scope.
 */
package oracle.dbtools.jdbc.pools.local;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.util.SecretsUtil;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.conf.wallets.Wallets;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.plugin.api.jdbc.JDBCDataSources;

class LocalPoolSettingsTest {
	@TempDir
	static Path standin;
	@TempDir
	Path config;

	@BeforeAll
	static void database() throws Exception {
		System.setProperty("oracle.standin.dir", standin.toString());
		DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521/settings", "scott", "tiger").close();
	}

	@Test
	void setsPoolAndGlobalSettingsAndThePoolSecretItConnectsWith() throws Exception {
		Services services = services();
		LocalPoolSettings pool = settings(services, "p1", false);
		pool.updateSetting("db.hostname", "localhost", true);
		pool.updateSetting("db.servicename", "settings", true);
		pool.updateSetting("db.username", "scott", true);
		// A port that is not a number is refused, and the message names the setting; the pool file
		// is checked below to show db.port was never written.
		IllegalArgumentException invalid = assertThrows(IllegalArgumentException.class,
				() -> pool.updateSetting("db.port", "one", true));
		assertTrue(invalid.getMessage().contains("db.port"), invalid.getMessage());
		// A password given as a plain setting is refused; it is then stored through updateSecret
		// instead.
		assertThrows(IllegalArgumentException.class, () -> pool.updateSetting("db.password", "tiger", true));
		pool.updateSecret("db.password", secret("tiger"));
		// A settings object built with global true writes to global/settings.xml rather than
		// pool.xml; the value JSON is read back as json below, so it is stored in lower case.
		settings(services, "p1", true).updateSetting("error.responseFormat", "JSON", true);

		ConfigurationMap poolFile = ConfigurationMap.read(config.resolve("databases/p1/pool.xml"));
		assertEquals("settings", poolFile.get("db.servicename"));
		assertNull(poolFile.get("db.port"));
		assertFalse(poolFile.containsKey("db.password"));
		assertEquals("json", ConfigurationMap.read(config.resolve("global/settings.xml")).get("error.responseFormat"));
		// The wallet file exists after updateSecret, but its text does not contain the password in
		// plain form.
		assertFalse(Files.readString(config.resolve("databases/p1/wallet.properties")).contains("tiger"));
		// The data source for a URL whose first path segment is p1 connects with the hostname,
		// service name, user and wallet password set above; the database reports the user name in
		// upper case.
		try (Connection connection = services.acquire(JDBCDataSources.class)
				.dataSource(URI.create("http://localhost/p1/")).getConnection()) {
			assertEquals("SCOTT", connection.getMetaData().getUserName());
		}

		pool.removeSecret("db.password");
		// conf() reads pool.xml and the wallet again on each call, so this fresh locator sees the
		// removal.
		assertNull(new LocalPoolLocator(ConfigurationContext.of(config), new Wallets(), null,
				config.resolve("databases/p1")).conf().get("db.password"));
	}

	@Test
	void deletesAGlobalSecretFromTheGlobalWalletOnly() throws Exception {
		Services services = services();
		// The same key is put in the pool wallet and then in the global wallet; removing it
		// through the global settings must leave the pool's copy, as the two reads below check.
		settings(services, "p1", false).updateSecret("api.key", secret("pool"));
		LocalPoolSettings global = settings(services, "p1", true);
		global.updateSecret("api.key", secret("global"));
		global.removeSecret("api.key");

		Wallets wallets = new Wallets();
		assertNull(wallets.read(config.resolve("global")).getSecret("api.key"));
		assertEquals("pool", SecretsUtil.decryptSecret(wallets.read(config.resolve("databases/p1")).getSecret("api.key")));
	}

	private Services services() {
		Services services = new Services(null).module(LocalPoolsModule.class);
		// Services is bound to itself and the configuration context to the per-test folder, so the
		// module's types can resolve both.
		services.bind(Services.class, services);
		services.bind(ConfigurationContext.class, ConfigurationContext.of(config));
		return services;
	}

	private LocalPoolSettings settings(Services services, String pool, boolean global) throws Exception {
		// The out consumer drops every line passed to it.
		return LocalPoolSettings.builder(services.acquire(LocalPoolConfigDependencies.class), services.settings())
				.poolFolder(config.resolve("databases").resolve(pool)).global(global).out(line -> { }).build();
	}

	private static TextSecret secret(String value) {
		return SecretsUtil.toTextSecret(value.toCharArray(), true);
	}
}
