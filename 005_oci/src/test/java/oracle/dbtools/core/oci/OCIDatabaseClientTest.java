/*
 * Exercises OCIDatabaseClient against a JSON file of Database Tools connections, private
 * endpoints, bastions and secrets, written once before all tests and named by the oci.standin.file
 * system property, with a database folder named by oracle.standin.dir. Each test builds a client
 * with a default AuthenticationProvider, resolves a connection OCID and fills a Direct builder,
 * then checks its URL, properties, credentials or a live connection. A loopback ServerSocket acts
 * as the database behind the private endpoint, so the tunnel test can see a connection arrive
 * there.
 */
package oracle.dbtools.core.oci;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.common.util.SecretsUtil;
import oracle.dbtools.core.jdbc.DataSourceBuilder;

class OCIDatabaseClientTest {
    /**
     * Static so the one folder made for the class holds the file that all tests share.
     */
    @TempDir
    static Path folder;
    /** The listener of the database behind the private endpoint */
    static ServerSocket listener;

    @BeforeAll
    static void standIn() throws IOException {
        // Port 0 lets the system pick a free port, bound to loopback only; that port is written
        // into the tunnel connection's connect string through %d.
        listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // accept gives up after 10 seconds, so the tunnel test fails instead of hanging when
        // nothing reaches the listener.
        listener.setSoTimeout(10000);
        Path file = folder.resolve("cloud.json");
        // Four connections: hr has a password secret and an advanced property; private points at
        // an INACTIVE endpoint; tunnel's active endpoint lies in subnet 1, which an active bastion
        // in the same compartment targets; nobastion's active endpoint lies in subnet 3, which no
        // bastion targets.
        Files.writeString(file, """
                {"databaseToolsConnections": {
                   "ocid1.dbtc..hr": {"userName": "HR", "userPasswordSecretId": "ocid1.secret..hr",
                     "connectionString": "localhost:1521/dbt", "advancedProperties": {"oracle.jdbc.fetchSize": "50"}},
                   "ocid1.dbtc..private": {"connectionString": "localhost:1521/p", "privateEndpointId": "ocid1.pe..1"},
                   "ocid1.dbtc..tunnel": {"userName": "HR", "connectionString": "db.example:%d/tunnel",
                     "privateEndpointId": "ocid1.pe..2", "compartmentId": "ocid1.compartment..1"},
                   "ocid1.dbtc..nobastion": {"connectionString": "localhost:1521/p", "privateEndpointId": "ocid1.pe..3"}},
                 "databaseToolsPrivateEndpoints": {"ocid1.pe..1": {"lifecycleState": "INACTIVE"},
                   "ocid1.pe..2": {"lifecycleState": "ACTIVE", "subnetId": "ocid1.subnet..1", "privateEndpointIp": "127.0.0.1"},
                   "ocid1.pe..3": {"lifecycleState": "ACTIVE", "subnetId": "ocid1.subnet..3", "privateEndpointIp": "127.0.0.1"}},
                 "bastions": {"ocid1.bastion..1": {"compartmentId": "ocid1.compartment..1", "targetSubnetId": "ocid1.subnet..1",
                   "lifecycleState": "ACTIVE"}},
                 "secrets": {"ocid1.secret..hr": "hr-secret"}}
                """.formatted(listener.getLocalPort()));
        // Both properties are set here, before any test builds a client.
        System.setProperty("oci.standin.file", file.toString());
        System.setProperty("oracle.standin.dir", folder.resolve("db").toString());
    }

    /** A data source that opens connections from the driver manager */
    static final class Direct extends DataSourceBuilder<Connection> {
        @Override
        public Connection build() throws SQLException {
            // Opens a plain DriverManager connection with the URL and user set on the builder and
            // the password decrypted from its secret.
            return DriverManager.getConnection(url(), user(), SecretsUtil.decryptSecret(password()));
        }

        /**
         * These accessors expose the builder's protected state to the assertions.
         */
        Properties properties() {
            return connectionProperties();
        }

        String theUrl() {
            return url();
        }

        String theUser() {
            return user();
        }

        String thePassword() {
            return SecretsUtil.decryptSecret(password());
        }
    }

    static OCIDatabaseClient client() {
        return OCIDatabaseClient.builder(new AuthenticationProvider()).build();
    }

    @Test
    void dataSourceOfADatabaseToolsConnectionConnectsToTheDatabase() throws Exception {
        OCIDatabaseClient client = client();
        Direct builder = new Direct();
        // The hr connection's string gains the thin prefix, its advanced property becomes a
        // connection property, and its user and secret become the login, so the database reports
        // HR.
        client.createDataSource(builder, client.createDBToolsConnection("ocid1.dbtc..hr"));
        assertEquals("jdbc:oracle:thin:@localhost:1521/dbt", builder.theUrl());
        assertEquals("50", builder.properties().getProperty("oracle.jdbc.fetchSize"));
        try (Connection conn = builder.build(); ResultSet rs = conn.createStatement().executeQuery("select 1 from dual")) {
            assertTrue(rs.next());
            assertEquals("HR", conn.getMetaData().getUserName());
        }
    }

    @Test
    void givenCredentialsWinOverTheConnections() throws Exception {
        OCIDatabaseClient client = client();
        Direct builder = new Direct();
        // Credentials set before createDataSource must still hold after it: the connection's user
        // and secret are not applied over them.
        builder.user("SCOTT").password(SecretsUtil.toTextSecret("tiger".toCharArray(), true));
        client.createDataSource(builder, client.createDBToolsConnection("ocid1.dbtc..hr"));
        assertEquals("SCOTT", builder.theUser());
        assertEquals("tiger", builder.thePassword());
    }

    @Test
    void aPrivateEndpointServedByABastionIsReachedThroughItsTunnel() throws Exception {
        OCIDatabaseClient client = client();
        Direct builder = new Direct();
        client.createDataSource(builder, client.createDBToolsConnection("ocid1.dbtc..tunnel"));
        // The host becomes localhost and the port one picked for the tunnel, so only its digits
        // are matched and then reused.
        Matcher url = Pattern.compile("jdbc:oracle:thin:@localhost:(\\d+)/tunnel").matcher(builder.theUrl());
        assertTrue(url.matches(), builder.theUrl());
        // A raw socket to the tunnel port must reach the listener, whose accept fails after 10
        // seconds otherwise, and a JDBC connection through the same URL must answer a query.
        try (Socket tunnel = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(url.group(1)));
                Socket database = listener.accept();
                Connection conn = builder.build(); ResultSet rs = conn.createStatement().executeQuery("select 1 from dual")) {
            assertTrue(rs.next());
        }
        Direct direct = new Direct();
        // nobastion's endpoint is active, but no bastion targets its subnet, so the connect string
        // is kept as given.
        client.createDataSource(direct, client.createDBToolsConnection("ocid1.dbtc..nobastion"));
        assertEquals("jdbc:oracle:thin:@localhost:1521/p", direct.theUrl());
    }

    @Test
    void anUnknownOcidOrAnInactiveEndpointIsRefused() {
        // endsWith because the message may carry text ahead of the localized invalid-OCID message.
        OCIClientException unknown = assertThrows(OCIClientException.class, () -> client().createDBToolsConnection("ocid1.dbtc..none"));
        assertTrue(unknown.getMessage().endsWith(Messages.getString("OCI_INVALID_OCID")), unknown.getMessage());
        OCIDatabaseClient client = client();
        // The inactive endpoint passes createDBToolsConnection and is refused only by
        // createDataSource, as an IOException whose message gives the INACTIVE state as Inactive.
        IOException inactive = assertThrows(IOException.class,
                () -> client.createDataSource(new Direct(), client.createDBToolsConnection("ocid1.dbtc..private")));
        assertEquals("The Database Tools private endpoint is not active: Inactive", inactive.getMessage());
    }
}
