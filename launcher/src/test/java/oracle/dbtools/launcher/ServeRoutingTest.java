/*
 * Checks that Serve sends each request to a connection pool, either by the first path segment or
 * by the Host header, and logs the pool it chose. Two pools, hr and sales, are written into a
 * temporary config folder, and sales is also given a hostname. Three raw GET requests are then
 * sent. One handler collects the log messages from both the pool logger and the metric
 * transmitter's logger. After the server stops, the test asserts which requests were routed, that
 * the unknown prefix left no trace, and that each pool's 404 was counted once.
 */
package oracle.dbtools.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.ords.metrics.LoggingMetricTransmitter;

class ServeRoutingTest {

    @Test
    void routesEachRequestToItsPoolByPathOrHostAndCountsItForThePool(@TempDir Path config) throws Exception {
        // Each call writes databases/<name>/pool.xml, so the server finds two pools.
        pool(config, "hr", "hrsvc");
        pool(config, "sales", "salessvc");
        // This hostnames file lets a request with no pool segment reach sales when its Host header
        // is sales.localtest.
        Files.writeString(config.resolve("databases/sales/hostnames"), "sales.localtest\n");
        // The server's threads append to this list while the test thread reads it later, so it
        // needs a thread-safe list.
        List<String> routed = new CopyOnWriteArrayList<>();
        Logger logger = Logger.getLogger("oracle.dbtools.jdbc.pools");
        // The current level is saved so the finally block can restore it and leave the shared
        // logger as other tests expect.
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
        // Records down to FINE now pass this logger and reach the handler.
        logger.setLevel(Level.FINE);
        logger.addHandler(handler);
        // The stub transmitter logs each "metric ..." line under its class name, so the same
        // handler also collects the metrics.
        Logger metrics = Logger.getLogger(LoggingMetricTransmitter.class.getName());
        metrics.addHandler(handler);
        // Port 0 makes the system pick a free port, and serve.port() reports which one it chose.
        Serve serve = Serve.start(config, 0);
        try {
            get(serve, "hr/items", null);
            get(serve, "items", "sales.localtest");
            // The routed requests also get 404, as the metric checks below show; only this one's
            // status is checked directly.
            assertEquals(404, get(serve, "nowhere/items", null));
        } finally {
            // Handlers and the level are undone even when a request or assertion fails.
            serve.stop();
            logger.removeHandler(handler);
            metrics.removeHandler(handler);
            logger.setLevel(level);
        }
        assertTrue(routed.stream().anyMatch(m -> m.contains("/ords/hr/items: pool hr")), routed.toString());
        assertTrue(routed.stream().anyMatch(m -> m.contains("sales.localtest") && m.contains(": pool sales")), routed.toString());
        // The unknown prefix reaches no pool, so no message, metric path included, may name it.
        assertTrue(routed.stream().noneMatch(m -> m.contains("nowhere")), routed.toString());
        // The trailing space in the prefix stops pdb=hr from also matching a longer pool name.
        assertTrue(routed.stream().anyMatch(m -> m.startsWith("metric HttpStatus404 count=1 value=1.0 pdb=hr ")), routed.toString());
        assertTrue(routed.stream().anyMatch(m -> m.startsWith("metric HttpStatus404 count=1 value=1.0 pdb=sales ")), routed.toString());
    }

    /** Sends a GET to the path below the context path, for the host; returns the status. */
    private static int get(Serve serve, String path, String host) throws Exception {
        // A raw socket is used because java.net.http.HttpClient treats Host as a restricted header
        // and would not send sales.localtest.
        try (Socket socket = new Socket("127.0.0.1", serve.port())) {
            // The request line joins the server URL's path (the context path) with the given path,
            // for example /ords/ plus hr/items. Connection: close makes the server end the
            // exchange after one response.
            socket.getOutputStream().write(("GET " + URI.create(serve.url()).getPath() + path + " HTTP/1.1\r\nHost: "
                    + (host == null ? "127.0.0.1" : host) + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            String status = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII)).readLine();
            // Only the status line is read. For example, "HTTP/1.1 404 Not Found" splits to "404".
            return Integer.parseInt(status.split(" ")[1]);
        }
    }

    private static void pool(Path config, String name, String service) throws Exception {
        Properties pool = new Properties();
        pool.setProperty("db.hostname", "localhost");
        pool.setProperty("db.servicename", service);
        pool.setProperty("db.username", name);
        // createDirectories also creates databases/ and does not fail if the folder already
        // exists.
        Path folder = Files.createDirectories(config.resolve("databases").resolve(name));
        try (OutputStream out = Files.newOutputStream(folder.resolve("pool.xml"))) {
            pool.storeToXML(out, null);
        }
    }
}
