/*
 * Checks how OCIConnectionFactory and pools reach databases named by Database Tools connections.
 * The setup writes one JSON file of connections, an autonomous database with its tnsnames, and a
 * secret, and sets two system properties. The first test builds pools on an alias the database
 * knows and one it does not; the second connects as a given user and then with an unknown OCID.
 */
package oracle.dbtools.common.config.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.plugin.api.logging.Log;

class OCIConnectionFactoryTest {
	@TempDir
	static Path folder;

	@BeforeAll
	static void standIn() throws Exception {
		Path file = folder.resolve("cloud.json");
		// The adb and unknown connections differ only in alias: adb_high is in the database's
		// tnsnames, adb_medium is not.
		Files.writeString(file, "{\"databaseToolsConnections\": {"
				+ "\"ocid1.dbtc..direct\": {\"userName\": \"HR\", \"connectionString\": \"localhost:1521/direct\"},"
				+ adb("adb", "adb_high") + "," + adb("unknown", "adb_medium") + "},"
				+ "\"autonomousDatabases\": {\"ocid1.adb..one\": {\"tnsnames\": {\"adb_high\": "
				+ "\"(description=(address=(protocol=tcps)(host=adb.example.com)(port=1522))(connect_data=(service_name=adbsvc)))\"}}},"
				+ "\"secrets\": {\"ocid1.secret..hr\": \"hr-secret\"}}");
		// System properties last for the rest of the JVM run, not just this class.
		System.setProperty("oci.standin.file", file.toString());
		System.setProperty("oracle.standin.dir", folder.resolve("db").toString());
	}

	/** A connection to the autonomous database ocid1.adb..one by the alias */
	static String adb(String name, String alias) {
		return "\"ocid1.dbtc.." + name + "\": {\"userName\": \"HR\", \"userPasswordSecretId\": \"ocid1.secret..hr\", \"connectionString\": \""
				+ alias + "\", \"relatedResource\": {\"entityType\": \"AUTONOMOUSDATABASE\", \"identifier\": \"ocid1.adb..one\"}}";
	}

	/**
	 * Pool settings that select the Database Tools connection of the OCID, authenticated by the
	 * oci-profile provider.
	 */
	static ConfigurationMap settings(String ocid) {
		return ConfigurationMap.builder().add("db.connectionType", "databaseToolsConnection")
				.add("db.databaseToolsConnection", ocid).add("db.authProvider", "oci-profile").build();
	}

	@Test
	void aPoolOnACloudDatabaseConnectsThroughTheAliasOfItsWallet() throws Exception {
		// The table made here through service adbsvc, the service adb_high names, lets the pool's
		// query below succeed only on that database.
		try (Connection adb = DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521/adbsvc", "HR", "hr-secret")) {
			adb.createStatement().execute("create table marker (n number)");
		}
		try (ConfiguredPoolDataSource pool = new PoolDataSourceBuilder(Log.of("test"), "adb", settings("ocid1.dbtc..adb")).build();
				Connection conn = pool.getConnection()) {
			conn.createStatement().executeQuery("select n from marker").close();
		}
		// Building the pool succeeds, but the first connection fails with error code 12154.
		try (ConfiguredPoolDataSource pool = new PoolDataSourceBuilder(Log.of("test"), "bad", settings("ocid1.dbtc..unknown")).build()) {
			assertEquals(12154, assertThrows(SQLException.class, pool::getConnection).getErrorCode());
		}
	}

	@Test
	void aDirectConnectionAsAGivenUser() throws Exception {
		// The user and password given here replace the connection's user HR, as the metadata
		// shows.
		try (Connection conn = new OCIConnectionFactory.Builder().properties(settings("ocid1.dbtc..direct")).isDirect(true)
				.username("ADMIN").password("admin").build().getConnection()) {
			assertEquals("ADMIN", conn.getMetaData().getUserName());
		}
		// ocid1.dbtc..none is in no connection of the file.
		SQLException unknown = assertThrows(SQLException.class,
				() -> new OCIConnectionFactory.Builder().properties(settings("ocid1.dbtc..none")).build().getConnection());
		assertTrue(unknown.getMessage().startsWith("Database Tools connection ocid1.dbtc..none is not available: "),
				unknown.getMessage());
	}
}
