/*
 * Tests how the local pools module routes request URLs to pools defined in a config folder: one
 * databases/<name>/pool.xml per pool, plus optional hostnames and paths files and a top-level
 * hosts_servicename file. Each test writes pools with pool, builds a service container with
 * services, and resolves URLs with service, which opens a connection and returns the service name
 * taken from its URL. Clashes are reported as log messages, which a handler on the oracle.dbtools
 * logger collects into warnings. The handler is attached before each test and removed after it. A
 * system property pointing at one shared temporary folder is set once before any test runs.
 */
package oracle.dbtools.jdbc.pools.local;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.jdbc.pools.JDBCPoolEnumerator;
import oracle.dbtools.plugin.api.jdbc.JDBCDataSource;
import oracle.dbtools.plugin.api.jdbc.JDBCDataSources;
import oracle.dbtools.url.mapping.tenant.TenantMappingIdentifier;
import oracle.dbtools.url.mapping.tenant.TenantMappingLoader;

class LocalTenantMappingLoaderTest {
	@TempDir
	static Path standin;
	@TempDir
	Path config;
	/**
	 * Copy-on-write, so messages published from threads other than the test thread can be added
	 * while a test reads the list.
	 */
	private final List<String> warnings = new CopyOnWriteArrayList<>();
	/** Held, so the logger and its handler outlive a garbage collection during the test */
	private final Logger logger = Logger.getLogger("oracle.dbtools");
	private final Handler handler = new Handler() {
		@Override
		public void publish(LogRecord record) {
			// Keeps only the raw message text; the assertions match substrings of it.
			warnings.add(record.getMessage());
		}

		@Override
		public void flush() {
		}

		@Override
		public void close() {
		}
	};

	@BeforeAll
	static void database() {
		// Set once before any test, because the folder is static and shared by every test in the
		// class.
		System.setProperty("oracle.standin.dir", standin.toString());
	}

	@BeforeEach
	void listen() {
		logger.addHandler(handler);
	}

	@AfterEach
	void stopListening() {
		// Removing the handler after each test keeps handlers from piling up on the shared logger.
		logger.removeHandler(handler);
	}

	@Test
	void routesByHostnameThenFirstSegmentThenDefaultAndDropsPoolsClaimingTheSameHost() throws Exception {
		pool("default", "dfltsvc", "db.username", "routes");
		pool("p1", "p1svc", "db.username", "routes");
		pool("p2", "p2svc", "db.username", "routes");
		Files.writeString(config.resolve("databases/p2/hostnames"), "H2.example.com\n");
		pool("p3", "p3svc", "db.username", "routes");
		Files.writeString(config.resolve("databases/p3/hostnames"), "dup.example.com\n");
		pool("p4", "p4svc", "db.username", "routes");
		Files.writeString(config.resolve("databases/p4/hostnames"), "dup.example.com\n");
		Services services = services(config);

		assertEquals("p2svc", service(services, "http://h2.example.com/ords/p1/x"));
		assertEquals("p1svc", service(services, "http://localhost/ords/p1/x"));
		// p2 claims a host, so its name as a path segment no longer selects it and the request
		// falls to the default pool.
		assertEquals("dfltsvc", service(services, "http://localhost/ords/p2/x"));
		// p3 and p4 both claim dup.example.com, so both are dropped, the host falls to default,
		// and one warning names both pools and the host.
		assertEquals("dfltsvc", service(services, "http://dup.example.com/ords/x"));
		assertEquals(Set.of("default", "p1", "p2"), pools(services));
		assertTrue(warnings.stream().anyMatch(w -> w.contains("p4") && w.contains("p3") && w.contains("dup.example.com")),
				warnings.toString());
	}

	@Test
	void routesByPathsFilesAndDropsClashingPathsAndDuplicatePoolNames() throws Exception {
		pool("sales", "salessvc", "db.username", "routes");
		Files.writeString(config.resolve("databases/sales/paths"), "/shop\n");
		pool("admin", "adminsvc", "db.username", "routes");
		Files.writeString(config.resolve("databases/admin/paths"), "/shop/admin\n");
		pool("a", "asvc", "db.username", "routes");
		pool("b", "bsvc", "db.username", "routes");
		Files.writeString(config.resolve("databases/a/paths"), "/shared\n");
		Files.writeString(config.resolve("databases/b/paths"), "/shared\n");
		pool("q", "qsvc", "db.username", "routes");
		pool("Q", "qsvc", "db.username", "routes");
		Services services = services(config);

		// A paths file routes /shop to sales, and sales stays reachable by its own name as a
		// segment.
		assertEquals("salessvc", service(services, "http://localhost/ords/shop/items"));
		assertEquals("salessvc", service(services, "http://localhost/ords/sales/items"));
		// The longer path prefix wins: /shop/admin/items goes to admin, not sales.
		assertEquals("adminsvc", service(services, "http://localhost/ords/shop/admin/items"));
		// Pools a and b both claim /shared, so both are dropped; with no default pool, the request
		// is not routed.
		assertEquals(null, service(services, "http://localhost/ords/shared/items"));
		assertEquals(null, service(services, "http://localhost/ords/nothing/items"));
		// Pools q and Q differ only in case and both disappear from the enumeration; the warning
		// names databases/Q.
		assertEquals(Set.of("sales", "admin"), pools(services));
		assertTrue(warnings.stream().anyMatch(w -> w.contains("/shared")), warnings.toString());
		assertTrue(warnings.stream().anyMatch(w -> w.contains("databases/Q")), warnings.toString());
	}

	@Test
	void mapsHostsToServicesOfTheDefaultPool() throws Exception {
		// With host service names enabled on the default pool, hosts_servicename maps a host to a
		// service and db.serviceNameSuffix is appended, so T1.example.com gives t1.tenants and the
		// pool's own service is not used.
		pool("default", "unused", "db.username", "tenants", "mongo.enabled", "true", "hostServiceName.enabled", "true",
				"db.serviceNameSuffix", ".tenants", "conf.use.global.wallet", "true");
		Files.writeString(config.resolve("hosts_servicename"), "t1.example.com=t1\nt2.example.com=t2\n");
		Services services = services(config);

		assertEquals("t1.tenants", service(services, "http://T1.example.com/ords/x"));
		assertEquals("t2.tenants", service(services, "http://t2.example.com/ords/x"));
	}

	@Test
	void withoutAConfigFolderNoRequestIsRouted() throws Exception {
		// No ConfigurationContext is bound, so the loader finds no mapping and returns an empty
		// Optional.
		Services services = services(null);
		assertEquals(Optional.empty(), services.acquire(TenantMappingLoader.class)
				.load(TenantMappingIdentifier.ofURI(URI.create("http://localhost/ords/p1/x"))));
	}

	private static Services services(Path config) {
		Services services = new Services(null).module(LocalPoolsModule.class);
		services.bind(Services.class, services);
		if (config != null) {
			services.bind(ConfigurationContext.class, ConfigurationContext.of(config));
		}
		// Proxy ServletContext whose getContextPath gives /ords and whose other methods all return
		// null; this is why every test URL puts /ords before the routing segment.
		services.bind(javax.servlet.ServletContext.class, (javax.servlet.ServletContext) java.lang.reflect.Proxy.newProxyInstance(
				LocalTenantMappingLoaderTest.class.getClassLoader(), new Class<?>[] {javax.servlet.ServletContext.class},
				(proxy, method, args) -> method.getName().equals("getContextPath") ? "/ords" : null));
		return services;
	}

	/** The service of the database that the pool serving the URL connects to; null when no pool does. */
	private static String service(Services services, String url) throws Exception {
		// A null data source means no pool serves the URL.
		JDBCDataSource dataSource = services.acquire(JDBCDataSources.class).dataSource(URI.create(url));
		if (dataSource == null) {
			return null;
		}
		try (Connection connection = dataSource.getConnection()) {
			String connected = connection.getMetaData().getURL();
			// The service name is taken as the text after the last / of the connection URL.
			return connected.substring(connected.lastIndexOf('/') + 1);
		}
	}

	private static Set<String> pools(Services services) {
		// Collects the id of each enumerated pool locator; dropped pools do not appear.
		return StreamSupport.stream(services.acquire(JDBCPoolEnumerator.class).poolLocators().spliterator(), false)
				.map(locator -> locator.id()).collect(Collectors.toSet());
	}

	/**
	 * The settings are read as key/value pairs, two at a time, so an odd count throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private void pool(String name, String service, String... settings) throws Exception {
		Properties pool = new Properties();
		pool.setProperty("db.hostname", "localhost");
		pool.setProperty("db.servicename", service);
		pool.setProperty("db.password", "secret");
		for (int i = 0; i < settings.length; i += 2) {
			pool.setProperty(settings[i], settings[i + 1]);
		}
		// Creates databases/<name> under the test's config folder and writes the properties there
		// as pool.xml in Properties XML form.
		Path folder = Files.createDirectories(config.resolve("databases").resolve(name));
		try (OutputStream out = Files.newOutputStream(folder.resolve("pool.xml"))) {
			pool.storeToXML(out, null);
		}
	}
}
