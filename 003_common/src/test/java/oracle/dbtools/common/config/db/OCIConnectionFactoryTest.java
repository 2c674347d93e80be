package oracle.dbtools.common.config.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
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
        Files.writeString(file, "{\"databaseToolsConnections\": {\"ocid1.dbtc..hr\": {\"userName\": \"HR\","
                + "\"userPasswordSecretId\": \"ocid1.secret..hr\", \"connectionString\": \"localhost:1521/dbtools\"},"
                + "\"ocid1.dbtc..direct\": {\"userName\": \"HR\", \"connectionString\": \"localhost:1521/direct\"}},"
                + "\"secrets\": {\"ocid1.secret..hr\": \"hr-secret\"}}");
        System.setProperty("oci.standin.file", file.toString());
        System.setProperty("oracle.standin.dir", folder.resolve("db").toString());
    }

    static ConfigurationMap settings(String ocid) {
        return ConfigurationMap.builder().add("db.connectionType", "databaseToolsConnection")
                .add("db.databaseToolsConnection", ocid).add("db.authProvider", "oci-profile").build();
    }

    @Test
    void aPoolOnADatabaseToolsConnectionConnectsToItsDatabase() throws Exception {
        try (ConfiguredPoolDataSource pool = new PoolDataSourceBuilder(Log.of("test"), "hr", settings("ocid1.dbtc..hr")).build();
                Connection conn = pool.getConnection();
                ResultSet rs = conn.createStatement().executeQuery("select 1 from dual")) {
            assertTrue(rs.next());
            assertEquals("jdbc:oracle:thin:@localhost:1521/dbtools", pool.getURL());
            assertEquals("HR", conn.getMetaData().getUserName());
            assertTrue(pool.ociConnectionFactory().isPresent());
        }
    }

    @Test
    void aDirectConnectionAsAGivenUser() throws Exception {
        try (Connection conn = new OCIConnectionFactory.Builder().properties(settings("ocid1.dbtc..direct")).isDirect(true)
                .username("ADMIN").password("admin").build().getConnection()) {
            assertEquals("ADMIN", conn.getMetaData().getUserName());
        }
        SQLException unknown = assertThrows(SQLException.class,
                () -> new OCIConnectionFactory.Builder().properties(settings("ocid1.dbtc..none")).build().getConnection());
        assertTrue(unknown.getMessage().startsWith("Database Tools connection ocid1.dbtc..none is not available: "),
                unknown.getMessage());
    }
}
