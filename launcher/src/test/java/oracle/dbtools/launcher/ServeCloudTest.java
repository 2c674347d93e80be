/*
 * Starts Serve on two config.json files that list the same two pools, resolved through a cloud
 * connection file. One file routes by the first path segment and the other by the X-Pool header.
 * The test checks status codes and the FINE messages of the oracle.dbtools.jdbc.pools logger. Two
 * more tests write invalid files and expect Serve.start to throw an IllegalArgumentException
 * listing every error. Requests are written by hand over a socket, and only the status line is
 * read.
 */
package oracle.dbtools.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServeCloudTest {
    /**
     * Pools hr and sales-eu, each naming a connection id from the cloud file. The string also
     * supplies the closing brace of config.json.
     */
    static final String POOLS = "\"pools\":[{\"poolRouteValue\":\"hr\",\"databaseToolsConnectionId\":\"ocid1.dbtc..hr\"},"
            + "{\"poolRouteValue\":\"sales-eu\",\"databaseToolsConnectionId\":\"ocid1.dbtc..sales\"}]}";

    @Test
    void servesThePoolsOfTheCloudConfigurationByPathOrHeader(@TempDir Path folder) throws Exception {
        Path cloud = folder.resolve("cloud.json");
        // Each connection id maps to a user and a connect string, with no secret given.
        Files.writeString(cloud, "{\"databaseToolsConnections\":{"
                + "\"ocid1.dbtc..hr\":{\"userName\":\"HR\",\"connectionString\":\"localhost:1521/cloudhr\"},"
                + "\"ocid1.dbtc..sales\":{\"userName\":\"SALES\",\"connectionString\":\"localhost:1521/cloudsales\"}}}");
        System.setProperty("oci.standin.file", cloud.toString());
        Path byPath = Files.createDirectories(folder.resolve("path"));
        // The path-routed file sets httpPort 0. The header-routed file sets poolRoute HEADER with
        // header X-Pool.
        Files.writeString(byPath.resolve("config.json"), "{\"global\":{\"httpPort\":0}," + POOLS);
        Path byHeader = Files.createDirectories(folder.resolve("header"));
        Files.writeString(byHeader.resolve("config.json"),
                "{\"global\":{\"poolRoute\":\"HEADER\",\"poolRoutingHeader\":\"X-Pool\"}," + POOLS);

        // A copy-on-write list, so log records published from other threads can be added while the
        // test reads it.
        List<String> routed = new CopyOnWriteArrayList<>();
        Logger logger = Logger.getLogger("oracle.dbtools.jdbc.pools");
        // The old level is saved here and restored in the finally together with removing the
        // handler, so the FINE level and handler do not outlast this test.
        Level level = logger.getLevel();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                routed.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        logger.setLevel(Level.FINE);
        logger.addHandler(handler);
        try {
            // Passes null for the port. This folder's config.json sets httpPort 0.
            Serve serve = Serve.start(byPath, null);
            // The statuses of the first two requests are not asserted. The routing messages
            // checked after shutdown show where they went.
            try {
                get(serve, "hr/items", null);
                get(serve, "sales-eu/items", null);
                assertEquals(404, get(serve, "nowhere/items", null));
            } finally {
                serve.stop();
            }
            serve = Serve.start(byHeader, 0);
            // Under header routing, items with X-Pool sales-eu reaches sales-eu. hr/items without
            // the header answers 404.
            try {
                get(serve, "items", "sales-eu");
                assertEquals(404, get(serve, "hr/items", null));
            } finally {
                serve.stop();
            }
        } finally {
            logger.removeHandler(handler);
            logger.setLevel(level);
        }
        assertTrue(routed.contains("Pool hr: jdbc:oracle:thin:@localhost:1521/cloudhr as HR"), routed.toString());
        assertTrue(routed.stream().anyMatch(m -> m.endsWith("/ords/hr/items: pool hr (/hr)")), routed.toString());
        assertTrue(routed.stream().anyMatch(m -> m.endsWith("/ords/sales-eu/items: pool sales-eu (/sales-eu)")), routed.toString());
        assertTrue(routed.stream().anyMatch(m -> m.endsWith("/ords/items: pool sales-eu (/*)")), routed.toString());
        assertTrue(routed.stream().noneMatch(m -> m.contains("nowhere") || m.contains("/ords/hr/items: pool sales")), routed.toString());
    }

    @Test
    void refusesAConfigurationWithErrorsListingEach(@TempDir Path config) throws Exception {
        // httpsPort -1 and route value "a b" with no connection id give three errors. They are
        // joined with "; " in that order after "Validation errors: ".
        Files.writeString(config.resolve("config.json"), "{\"global\":{\"httpsPort\":-1},\"pools\":[{\"poolRouteValue\":\"a b\"}]}");
        IllegalArgumentException refused = assertThrows(IllegalArgumentException.class, () -> Serve.start(config, 0));
        assertTrue(refused.getMessage().endsWith("Validation errors: httpsPort must be equal and greater than 0.; "
                + "Invalid value a b for poolRouteValue.; databaseToolsConnectionId cannot be null or empty"), refused.getMessage());
    }

    @Test
    void refusesABrokenYamlSpecListingItsError(@TempDir Path config) throws Exception {
        // The YAML "info: [x" leaves a sequence open. The message must hold the parser's line and
        // column and end with the broken spec's index and field.
        Files.writeString(config.resolve("config.json"), "{\"global\":{},\"pools\":[{\"poolRouteValue\":\"hr\","
                + "\"databaseToolsConnectionId\":\"ocid1.dbtc..hr\",\"apiSpecs\":[{\"content\":\"openapi: 3.0.0\\ninfo: [x\\npaths:\"}]}]}");
        IllegalArgumentException refused = assertThrows(IllegalArgumentException.class, () -> Serve.start(config, 0));
        assertTrue(refused.getMessage().contains("line 3, column 6:"), refused.getMessage());
        assertTrue(refused.getMessage().endsWith("apiSpecs[0].content: Failed to parse OpenAPI content"), refused.getMessage());
    }

    /** Sends a GET to the path below the context path, with the X-Pool header when given; returns the status. */
    private static int get(Serve serve, String path, String pool) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", serve.port())) {
            // Raw HTTP/1.1 with Connection: close. The request path is serve.url()'s path, such as
            // /ords/, followed by the given path.
            socket.getOutputStream().write(("GET " + URI.create(serve.url()).getPath() + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n"
                    + (pool == null ? "" : "X-Pool: " + pool + "\r\n") + "Connection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            String status = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII)).readLine();
            // The status line reads like "HTTP/1.1 404 ...". Its second space-separated field is
            // the code.
            return Integer.parseInt(status.split(" ")[1]);
        }
    }
}
