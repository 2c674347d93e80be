/*
 * Installs a default pool and its BAAS feature, creates HR's tables, and starts Serve. WebSocket
 * clients then connect on the baas-realtime path of a schema, using HS256 tokens signed with the
 * pool's baas.encryption.secret. Clients send subscribe (status 1) and unsubscribe (status 0)
 * messages, and take replies and change messages from a queue. sql and count use the pool's own
 * credentials to change rows and read the sys.baas_cqn tables. The pull scheduler rate is set to
 * 1s, well inside the clients' ten-second waits, and the whole class is limited to 60 s.
 */
package oracle.dbtools.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.net.http.WebSocketHandshakeException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.conf.wallets.Wallets;
import oracle.dbtools.jdbc.pools.local.LocalPoolLocator;

/**
 * The realtime socket of serve, on the default pool with the BAAS feature installed on the database
 * stand-in, for schema HR enabled for REST.
 */
@Timeout(60)
class ServeRealtimeTest {
    @TempDir
    static Path dir;
    static String standin;
    static SecureConfiguration pool;
    static Serve serve;

    @BeforeAll
    static void baasPool() throws Exception {
        // setProperty returns the previous value, which stop restores.
        standin = System.setProperty("oracle.standin.dir", dir.resolve("db").toString());
        String config = dir.resolve("conf").toString();
        PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        // Each command has the shared options appended and is split on spaces. Both read the admin
        // password "secret" from their own stdin stream.
        for (String command : new String[] {"install --db-hostname localhost --db-port 1521 --db-servicename realtime",
                "baas install"}) {
            assertEquals(0, Install.run((command + " --config " + config + " --db-pool default --admin-user SYS --password-stdin")
                    .split(" "), new ByteArrayInputStream("secret\n".getBytes(StandardCharsets.UTF_8)), out));
        }
        // Sets the pull rate in the default pool's settings before Serve starts.
        assertEquals(0, Config.run(new String[] {"--config", config, "set", "cqn.pull.scheduler.rate", "1s"}, System.in, out));
        // Reads the installed default pool's configuration. The helpers take db.username,
        // db.password and baas.encryption.secret from it.
        pool = new LocalPoolLocator(ConfigurationContext.of(dir.resolve("conf")), new Wallets(), null,
                dir.resolve("conf/databases/default")).conf();
        // Item 1 gives the count query a starting value of 1. tasks is left for the registration
        // test.
        sql("create user hr identified by hr", "create table hr.items (id number, name varchar2(20))",
                "insert into hr.items values (1, 'a')", "create table hr.tasks (id number)",
                "insert into ords_metadata.enabled_schemas values ('HR', 'ENABLED')");
        serve = Serve.start(dir.resolve("conf"), 0);
    }

    @AfterAll
    static void stop() {
        serve.stop();
        // Restored only when a previous value existed. Otherwise the property stays set after the
        // class.
        if (standin != null) {
            System.setProperty("oracle.standin.dir", standin);
        }
    }

    @Test
    void subscribersOfAQueryShareItsRegistrationAndGetItsChanges() throws Exception {
        // Query ids are chosen by the client and echoed in the reply. Bob subscribes to the same
        // row query as alice under his own id 7.
        Client alice = new Client(serve, "hr", token(key(), "alice", "baas-snapshot", 3600));
        Client bob = new Client(serve, "hr", token(key(), "bob", "baas-snapshot", 3600));
        assertEquals("{\"success\": 1, \"queryId\": 1}", alice.send(subscribe(1, "select id, name from items")));
        assertEquals("{\"success\": 1, \"queryId\": 2}", alice.send(subscribe(2, "select count(*) n from items")));
        assertEquals("{\"success\": 1, \"queryId\": 7}", bob.send(subscribe(7, "select id, name from items")));
        assertEquals(2, count("select count(*) from sys.baas_cqn_subscribers s join sys.baas_cqn_registrations r"
                + " on r.regid = s.regid where r.query_text like '% from items'"));

        // One insert gives an INSERT change to each subscriber of the row query. For the count
        // query it gives a DELETE of the old count 1 and an INSERT of count 2. Alice's two
        // messages are compared as a set, so their order does not matter.
        sql("insert into hr.items values (2, 'b')");
        String row = "{\"operation\":\"INSERT\",\"row\":{\"ID\":2,\"NAME\":\"b\"}}";
        assertEquals(Set.of("{\"queryId\":1,\"changes\":[" + row + "]}", "{\"queryId\":2,\"changes\":["
                + "{\"operation\":\"DELETE\",\"row\":{\"N\":1}},{\"operation\":\"INSERT\",\"row\":{\"N\":2}}]}"),
                Set.of(alice.next(), alice.next()));
        assertEquals("{\"queryId\":7,\"changes\":[" + row + "]}", bob.next());

        // Unsubscribing id 1 succeeds once. A second attempt on the same id answers "query not
        // found".
        assertEquals("{\"success\": 1, \"queryId\": 1}", alice.send("{\"status\":0,\"queryId\":1}"));
        assertEquals("{\"error\": \"query not found\"}", alice.send("{\"status\":0,\"queryId\":1}"));
        alice.close();
        bob.close();
    }

    @Test
    void badTokensAndMessagesAreRefused() throws Exception {
        // The handshake is refused with 401 for a token signed with another key, one that expired
        // 60 s ago, and one with the wrong scope. An unknown schema path gives 404.
        assertEquals(401, refused("hr", token("not-the-key", "eve", "baas-snapshot", 3600)));
        assertEquals(401, refused("hr", token(key(), "eve", "baas-snapshot", -60)));
        assertEquals(401, refused("hr", token(key(), "eve", "other-scope", 3600)));
        assertEquals(404, refused("nowhere", token(key(), "eve", "baas-snapshot", 3600)));

        Client eve = new Client(serve, "hr", token(key(), "eve", "baas-snapshot", 3600));
        // Refusals: subscribing without queryId, and a query on a missing table, which echoes its
        // id 3. Text that is not JSON makes the server close the socket, which completes closed.
        assertEquals("{\"error\": \"Missing QueryId\"}", eve.send("{\"status\":1,\"query\":\"select 1 from dual\"}"));
        assertEquals("{\"error\": \"Failed to subscribe to Query\", \"queryId\": 3}", eve.send(subscribe(3, "select * from nowhere")));
        eve.socket.sendText("not json", true);
        assertNotNull(eve.closed.get(10, TimeUnit.SECONDS));
    }

    @Test
    void registrationIsKeptAfterItsLastSubscriberAndDroppedAtShutdown() throws Exception {
        // Counts registrations with this exact query text. Replacing count(*) with regid reads the
        // id itself.
        String registrations = "select count(*) from sys.baas_cqn_registrations where query_text = 'select id from tasks'";
        // A separate server, so stopping it can be checked without stopping the shared one.
        Serve own = Serve.start(dir.resolve("conf"), 0);
        try {
            Client carol = new Client(own, "hr", token(key(), "carol", "baas-snapshot", 3600));
            assertEquals("{\"success\": 1, \"queryId\": 1}", carol.send(subscribe(1, "select id from tasks")));
            long regid = count(registrations.replace("count(*)", "regid"));
            // After the only subscriber leaves, the registration remains. Subscribing again reuses
            // the same regid. After own.stop, none remains.
            assertEquals("{\"success\": 1, \"queryId\": 1}", carol.send("{\"status\":0,\"queryId\":1}"));
            assertEquals(1, count(registrations));
            assertEquals("{\"success\": 1, \"queryId\": 2}", carol.send(subscribe(2, "select id from tasks")));
            assertEquals(regid, count(registrations.replace("count(*)", "regid")));
            carol.close();
        } finally {
            own.stop();
        }
        assertEquals(0, count(registrations));
    }

    private static String key() {
        // The pool secret the tokens are signed with.
        return pool.getPassword("baas.encryption.secret");
    }

    private static String subscribe(int queryId, String query) {
        // The query goes into a JSON string unchanged, so it must contain no double quotes.
        return "{\"status\":1,\"queryId\":" + queryId + ",\"query\":\"" + query + "\"}";
    }

    /** A JWT signed with HS256, expiring in that many seconds */
    private static String token(String key, String sub, String scope, long expires) throws Exception {
        // URL-safe Base64 without padding for every part. exp is the current epoch second plus
        // expires, so -60 is already expired.
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        String content = base64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64.encodeToString(("{\"sub\":\"" + sub + "\",\"scope\":\"" + scope + "\",\"exp\":"
                        + (System.currentTimeMillis() / 1000 + expires) + "}").getBytes(StandardCharsets.UTF_8));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // The signature is HMAC-SHA256, keyed with the key's UTF-8 bytes, over "header.payload".
        return content + "." + base64.encodeToString(mac.doFinal(content.getBytes(StandardCharsets.US_ASCII)));
    }

    /** The status refusing the socket */
    private static int refused(String schema, String token) {
        // A refused handshake fails the buildAsync future. get wraps the
        // WebSocketHandshakeException in ExecutionException, and its response carries the status.
        ExecutionException e = assertThrows(ExecutionException.class, () -> new Client(serve, schema, token));
        assertTrue(e.getCause() instanceof WebSocketHandshakeException, e.toString());
        return ((WebSocketHandshakeException) e.getCause()).getResponse().statusCode();
    }

    private static Connection connect() throws Exception {
        return DriverManager.getConnection("jdbc:oracle:thin:@//localhost:1521/realtime", pool.get("db.username"),
                pool.getPassword("db.password"));
    }

    private static void sql(String... statements) throws Exception {
        try (Connection c = connect(); Statement s = c.createStatement()) {
            for (String statement : statements) {
                s.execute(statement);
            }
        }
    }

    private static long count(String query) throws Exception {
        try (Connection c = connect(); Statement s = c.createStatement(); ResultSet rows = s.executeQuery(query)) {
            rows.next();
            return rows.getLong(1);
        }
    }

    /** A client of the realtime socket of a schema path; the messages it receives are queued */
    private static final class Client implements WebSocket.Listener {
        /**
         * Complete text messages, in the order received.
         */
        final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
        final CompletableFuture<Integer> closed = new CompletableFuture<>();
        /**
         * Fragments of the current message, collected until last is true.
         */
        final StringBuilder text = new StringBuilder();
        final WebSocket socket;

        Client(Serve serve, String schema, String token) throws Exception {
            // Changes http: to ws: in the server URL, passes the token as the authToken query
            // parameter, and waits 10 s for the handshake.
            socket = HttpClient.newHttpClient().newWebSocketBuilder()
                    .buildAsync(URI.create(serve.url().replace("http:", "ws:") + "baas-realtime/" + schema + "?authToken="
                            + token), this).get(10, TimeUnit.SECONDS);
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            text.append(data);
            if (last) {
                messages.add(text.toString());
                text.setLength(0);
            }
            // Requests one more message. Without this call the listener would receive nothing
            // after the first one.
            webSocket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            // Records the close status code for tests that wait for the server to close the
            // socket.
            closed.complete(statusCode);
            return null;
        }

        /**
         * Sends one whole text message and returns the next queued message as its reply.
         */
        String send(String message) throws Exception {
            socket.sendText(message, true).get(10, TimeUnit.SECONDS);
            return next();
        }

        String next() throws InterruptedException {
            // Fails when nothing arrives within 10 s.
            String message = messages.poll(10, TimeUnit.SECONDS);
            assertNotNull(message, "no message within 10s");
            return message;
        }

        void close() throws Exception {
            // Normal closure, waiting up to 10 s for the close to be sent.
            socket.sendClose(WebSocket.NORMAL_CLOSURE, "").get(10, TimeUnit.SECONDS);
        }
    }
}
