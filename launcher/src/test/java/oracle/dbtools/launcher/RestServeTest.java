/*
 * Sets up, once for the class, a config folder with pool hr installed through Install. It also
 * fills the database with HR's tables and REST metadata rows, makes a key pair with PEM files,
 * sets the HTTPS and forwarded-header options, and then starts Serve. start depends on its order:
 * install before the metadata inserts, PEM files before the settings naming them, and every
 * setting before Serve.start reads the folder. Each test sends requests through send against the
 * hr URL, parses replies with json, and reads them through values, link and reason. All tests
 * share one server and EMP's four rows, so rows a test adds are deleted again.
 */
package oracle.dbtools.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import io.swagger.v3.parser.OpenAPIV3Parser;
import io.swagger.v3.parser.core.models.SwaggerParseResult;
import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

/**
 * The REST services of serve, on a pool hr installed on the database stand-in (installed, uninstalled
 * and installed again: the installer makes the REST metadata tables), whose schema HR has the tables
 * EMP and DOCS enabled and the modules demo and secure; served over HTTPS too, with a certificate made
 * for the test, and behind a proxy that says HTTPS by the header X-Forwarded-Proto.
 */
class RestServeTest {
    /**
     * JUnit creates this folder once for the class. It holds the database folder, the config
     * folder, the key store and the PEM files.
     */
    @TempDir
    static Path dir;
    static Serve serve;
    /** The URL of schema hr of pool hr */
    static String hr;
    /**
     * Holds the generated server key pair. The HTTPS test also uses it as its trust store.
     */
    static KeyStore keys;
    /**
     * A port found free before Serve starts and written into standalone.https.port.
     */
    static int httpsPort;

    @BeforeAll
    static void start() throws Exception {
        // Set before Install and DriverManager run, so both use the db folder under the temporary
        // directory.
        System.setProperty("oracle.standin.dir", dir.resolve("db").toString());
        // Output of Install and Config is kept in a buffer that is never read.
        PrintStream out = new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8);
        // install, uninstall and install again must each exit 0. Each run reads the admin password
        // "secret" from its own fresh stdin stream.
        for (String command : List.of("install", "uninstall", "install")) {
            assertEquals(0, Install.run(new String[] {command, "--config", dir.resolve("config").toString(), "--db-pool", "hr",
                    "--db-hostname", "localhost", "--db-port=1521", "--db-servicename", "resttest", "--admin-user", "SYS",
                    "--password-stdin"}, new ByteArrayInputStream("secret\n".getBytes(StandardCharsets.UTF_8)), out));
        }
        // Connects as sys with the password given to install, on the host, port and service name
        // given to install.
        try (Connection db = DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521/resttest", "sys", "secret");
                Statement sql = db.createStatement()) {
            // EMP gets four rows with hired and bonus left null, and DOCS gets three 3-dimension
            // vectors. HR and both tables are enabled. Module 1 (/demo/, transport ANY) holds the
            // emps/, emps/{id} and who templates, and module 2 (/secure/, SECURE) holds its own
            // emps/. Handler 4 names emp without a schema.
            for (String statement : List.of("create user hr identified by hr",
                    "create table hr.emp (empno number(4) primary key, ename varchar2(20), sal number(7,2), hired date, bonus binary_double)",
                    "insert into hr.emp (empno, ename, sal) values (7369, 'SMITH', 800), (7499, 'ALLEN', 1600),"
                            + " (7521, 'WARD', 1250), (7566, 'JONES', 2975)",
                    "create table hr.docs (id number primary key, title varchar2(20), embedding vector(3))",
                    "insert into hr.docs values (1, 'north', to_vector('[0,1,0]')), (2, 'east', to_vector('[1,0,0]')),"
                            + " (3, 'north-east', to_vector('[1,1,0]'))",
                    "insert into ords_metadata.enabled_schemas values ('HR', 'ENABLED')",
                    "insert into ords_metadata.enabled_objects (parsing_schema, object_name) values ('HR', 'EMP'), ('HR', 'DOCS')",
                    "insert into ords_metadata.ords_modules (id, parsing_schema, uri_prefix, transport) values"
                            + " (1, 'HR', '/demo/', 'ANY'), (2, 'HR', '/secure/', 'SECURE')",
                    "insert into ords_metadata.ords_templates values (1, 1, 'emps/'), (2, 1, 'emps/{id}'), (3, 2, 'emps/'), (4, 1, 'who')",
                    "insert into ords_metadata.ords_handlers (id, template_id, source_type, source) values"
                            + " (1, 1, 'json/collection', 'select empno, ename from hr.emp order by empno'),"
                            + " (2, 2, 'json/item', 'select ename, sal from hr.emp where empno = :id'),"
                            + " (3, 3, 'json/query', 'select ename from hr.emp'),"
                            + " (4, 4, 'json/item', 'select user who, count(*) n from emp where empno = 7369')")) {
                sql.execute(statement);
            }
        }
        Path keyStore = dir.resolve("keys.p12");
        assertEquals(0, new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                "-keystore", keyStore.toString(), "-storepass", "secret", "-alias", "server", "-keyalg", "RSA",
                "-dname", "CN=localhost", "-ext", "san=ip:127.0.0.1").inheritIO().start().waitFor());
        // Reopens the PKCS12 file with the same store password.
        keys = KeyStore.getInstance(keyStore.toFile(), "secret".toCharArray());
        // Writes the certificate and private key as PEM text for the standalone.https.cert and
        // standalone.https.cert.key settings.
        Files.writeString(dir.resolve("cert.pem"), pem("CERTIFICATE", keys.getCertificate("server").getEncoded()));
        Files.writeString(dir.resolve("key.pem"), pem("PRIVATE KEY", keys.getKey("server", "secret".toCharArray()).getEncoded()));
        // Binding port 0 yields a free port number, and closing the socket releases that port for
        // the HTTPS listener.
        try (ServerSocket free = new ServerSocket(0)) {
            httpsPort = free.getLocalPort();
        }
        // These global settings make requests carrying X-Forwarded-Proto: https count as HTTPS,
        // and set the HTTPS port, certificate and key.
        for (String[] setting : new String[][] {{"security.httpsHeaderCheck", "X-Forwarded-Proto: https"},
                {"standalone.https.port", String.valueOf(httpsPort)}, {"standalone.https.cert", dir.resolve("cert.pem").toString()},
                {"standalone.https.cert.key", dir.resolve("key.pem").toString()}}) {
            assertEquals(0, Config.run(new String[] {"--config", dir.resolve("config").toString(), "--global", "set", setting[0],
                    setting[1]}, System.in, out));
        }
        // HTTP port 0 is passed. Every test builds its URL from serve.url() rather than from a
        // fixed port.
        serve = Serve.start(dir.resolve("config"), 0);
        // Pool hr, then schema hr. For example, send with "emp/7499" reaches serve.url() +
        // "hr/hr/emp/7499".
        hr = serve.url() + "hr/hr/";
    }

    @AfterAll
    static void stop() {
        serve.stop();
    }

    @Test
    void tableIsServedInPagesAndChangedByPostPutAndDelete() throws Exception {
        // limit=2 over four rows gives 7369 and 7499 on the first page, with hasMore true and a
        // next link at offset 2.
        JsonObject first = json(send("GET", "emp/?limit=2", null), 200);
        assertEquals("[7369,7499]", values(first, "empno"));
        assertTrue(first.getBoolean("hasMore"));
        assertEquals(hr + "emp/?offset=2&limit=2", link(first, "next"));
        // offset=2 returns the last two rows with hasMore false. The prev link goes back to offset
        // 0, and there is no next link.
        JsonObject last = json(send("GET", "emp/?offset=2&limit=2", null), 200);
        assertEquals("[7521,7566]", values(last, "empno"));
        assertEquals(false, last.getBoolean("hasMore"));
        assertEquals(hr + "emp/?offset=0&limit=2", link(last, "prev"));
        assertEquals(null, link(last, "next"));

        assertEquals("ALLEN", json(send("GET", "emp/7499", null), 200).getString("ename"));
        // POST answers 201 with a self link to the new key 7900. The row is then updated, deleted,
        // and after that both GET and PUT on it answer 404. A truncated JSON body answers 400.
        JsonObject created = json(send("POST", "emp/", "{\"empno\":7900,\"ename\":\"JAMES\",\"sal\":950}"), 201);
        assertEquals(hr + "emp/7900", link(created, "self"));
        assertEquals(1000, json(send("PUT", "emp/7900", "{\"sal\":1000}"), 200).getInt("sal"));
        assertEquals(1, json(send("DELETE", "emp/7900", null), 200).getInt("rowsDeleted"));
        assertEquals(404, send("GET", "emp/7900", null).statusCode());
        assertEquals(404, send("PUT", "emp/7900", "{\"sal\":1}").statusCode());
        assertEquals(400, send("POST", "emp/", "{\"empno\":").statusCode());
    }

    @Test
    void filterSelectsTheRowsReadOrDeletedAndBadInputIsRefused() throws Exception {
        // The range $gte 1250 and $lt 2000 on sal excludes 800 and 2975. It keeps 1600 (7499) and
        // the boundary value 1250 (7521), since $gte includes it.
        assertEquals("[7499,7521]", values(json(send("GET", "emp/?q=" + q("{\"sal\":{\"$gte\":1250,\"$lt\":2000}}"), null), 200), "empno"));
        // Two TEMP rows are posted and then removed by the filter. Count is back at four for the
        // other tests.
        send("POST", "emp/", "{\"empno\":8001,\"ename\":\"TEMP\"}");
        send("POST", "emp/", "{\"empno\":8002,\"ename\":\"TEMP\"}");
        assertEquals(2, json(send("DELETE", "emp/?q=" + q("{\"ename\":\"TEMP\"}"), null), 200).getInt("rowsDeleted"));
        assertEquals(4, json(send("GET", "emp/", null), 200).getInt("count"));

        // Each refusal is a 400 that names the failing input. The cases are: DELETE with no q, an
        // unknown column, the $like operator, limit 0, a non-numeric offset, an unknown body
        // property, and a POST of the existing key 7369 (named "body").
        assertEquals("q", reason(send("DELETE", "emp/", null)));
        assertEquals("q", reason(send("GET", "emp/?q=" + q("{\"nope\":1}"), null)));
        assertEquals("q", reason(send("GET", "emp/?q=" + q("{\"sal\":{\"$like\":1}}"), null)));
        assertEquals("limit", reason(send("GET", "emp/?limit=0", null)));
        assertEquals("offset", reason(send("GET", "emp/?offset=x", null)));
        assertEquals("nope", reason(send("POST", "emp/", "{\"empno\":8003,\"nope\":1}")));
        assertEquals("body", reason(send("POST", "emp/", "{\"empno\":7369}")));
        // PATCH on an item answers 405.
        assertEquals(405, send("PATCH", "emp/7369", "{}").statusCode());
    }

    @Test
    void handlerQueryIsServedAsJsonAndASecureOneOnlyOverHttps() throws Exception {
        // Handler 1 is json/collection and is paged like a table. With limit 3 over four rows, it
        // returns three names and a next link at offset 3.
        JsonObject rows = json(send("GET", "demo/emps/?limit=3", null), 200);
        assertEquals("[\"SMITH\",\"ALLEN\",\"WARD\"]", values(rows, "ename"));
        assertEquals(hr + "demo/emps/?offset=3&limit=3", link(rows, "next"));
        // Handler 2 binds the {id} path segment to :id. The json/item reply is one object with
        // only a self link. Id 1 matches no row and answers 404.
        assertEquals("{\"ename\":\"JONES\",\"sal\":2975,\"links\":[{\"rel\":\"self\",\"href\":\"" + hr + "demo/emps/7566\"}]}",
                send("GET", "demo/emps/7566", null).body());
        assertEquals(404, send("GET", "demo/emps/1", null).statusCode());
        // Module 2 has transport SECURE. Plain HTTP without the forwarded header answers 403.
        assertEquals(403, send("GET", "secure/emps/", null).statusCode());
    }

    @Test
    void secureHandlerIsServedBehindAProxyThatSaysHttps() throws Exception {
        // The same builder sends twice. The first request adds the https header. The second
        // replaces it through setHeader with http, which does not match security.httpsHeaderCheck,
        // so it answers 403.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(hr + "secure/emps/"));
        assertEquals(200, HttpClient.newHttpClient().send(request.header("X-Forwarded-Proto", "https").build(),
                HttpResponse.BodyHandlers.ofString()).statusCode());
        assertEquals(403, HttpClient.newHttpClient().send(request.setHeader("X-Forwarded-Proto", "http").build(),
                HttpResponse.BodyHandlers.ofString()).statusCode());
    }

    @Test
    void secureHandlerIsServedOverHttps() throws Exception {
        // The trust managers come from the key store, so the server's self-signed certificate is
        // accepted.
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, trust.getTrustManagers(), null);
        HttpResponse<String> response = HttpClient.newBuilder().sslContext(ssl).build().send(HttpRequest.newBuilder(
                URI.create("https://127.0.0.1:" + httpsPort + "/ords/hr/hr/secure/emps/")).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals("[\"SMITH\",\"ALLEN\",\"WARD\",\"JONES\"]", values(json(response, 200), "ename"));
    }

    @Test
    void handlerQueryRunsAsItsSchemaAndAnUnknownSchemaIsNotFound() throws Exception {
        // Handler 4 selects user and a count from emp without a schema name. "HR 1" shows the
        // query runs as HR.
        JsonObject who = json(send("GET", "demo/who", null), 200);
        assertEquals("HR 1", who.getString("who") + " " + who.getInt("n"));
        // The path steps up past the schema segment to schema nosuch in the same pool, which
        // answers 404.
        assertEquals(404, send("GET", "../nosuch/demo/who", null).statusCode());
    }

    @Test
    void vectorSearchAnswersTheNearestRowsFirst() throws Exception {
        // For query [1,0.9,0] under the default metric, row 3 ([1,1,0]) ranks before row 2
        // ([1,0,0]). limit 2 leaves out row 1.
        assertEquals("[3,2]", values(json(send("POST", "docs/vectorSearch", "{\"vector\":[1,0.9,0],\"limit\":2}"), 200), "id"));
        // With euclidean distance and row 3 filtered out, row 2 is at sqrt(0.81)=0.9 and row 1 at
        // sqrt(1.01)≈1.005, giving [2,1].
        assertEquals("[2,1]", values(json(send("POST", "docs/vectorSearch",
                "{\"vector\":[1,0.9,0],\"metric\":\"euclidean\",\"filter\":{\"id\":{\"$ne\":3}}}"), 200), "id"));
        // Each refusal names the bad field: a vector that is not an array, an unknown metric, and
        // a table (EMP) with no vector column.
        assertEquals("vector", reason(send("POST", "docs/vectorSearch", "{\"vector\":\"near\"}")));
        assertEquals("metric", reason(send("POST", "docs/vectorSearch", "{\"vector\":[1,0,0],\"metric\":\"far\"}")));
        assertEquals("column", reason(send("POST", "emp/vectorSearch", "{\"vector\":[1,0,0]}")));
    }

    @Test
    void catalogOfAnEnabledTableIsAValidOpenAPIDocument() throws Exception {
        // EMP's catalog must parse with no OpenAPI parser messages. date maps to a date-time
        // string, binary_double to a double number, and DOCS's vector column to an array of
        // doubles.
        String emp = send("GET", "metadata-catalog/emp/", null).body();
        SwaggerParseResult openAPI = new OpenAPIV3Parser().readContents(emp, null, null);
        assertEquals(List.of(), openAPI.getMessages());
        assertEquals(json("{\"type\":\"string\",\"format\":\"date-time\"}"),
                json(emp).getValue("/components/schemas/EMP_ITEM/properties/hired"));
        assertEquals(json("{\"type\":\"number\",\"format\":\"double\"}"), json(emp).getValue("/components/schemas/EMP_ITEM/properties/bonus"));
        assertEquals(json("{\"type\":\"array\",\"items\":{\"type\":\"number\",\"format\":\"double\"}}"),
                json(send("GET", "metadata-catalog/docs/", null).body()).getValue("/components/schemas/DOCS_ITEM/properties/embedding"));
        // A name that is not an enabled table answers 404.
        assertEquals(404, send("GET", "metadata-catalog/nothing/", null).statusCode());
    }

    @Test
    void apiVersionsAreServedByNumberLatestAndStable() throws Exception {
        // latest reports 26.1.0 and stable reports lifecycle ACTIVE. 25.4.0 is DEPRECATED, with a
        // next link to 26.1.0. The partial number 26.1 answers 404.
        assertEquals("26.1.0", json(send("GET", "_/db-api/latest/", null), 200).getString("version"));
        assertEquals("ACTIVE", json(send("GET", "_/db-api/stable/", null), 200).getString("lifecycle"));
        JsonObject version = json(send("GET", "_/db-api/25.4.0/", null), 200);
        assertEquals("DEPRECATED", version.getString("lifecycle"));
        assertEquals(hr + "_/db-api/26.1.0/", link(version, "next"));
        assertEquals(404, send("GET", "_/db-api/26.1/", null).statusCode());
    }

    /**
     * Each request carries Content-Type application/json. A null body sends no body, and any
     * method string passes through unchanged, so PATCH can be sent.
     */
    private static HttpResponse<String> send(String method, String path, String body) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(hr + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .header("Content-Type", "application/json").build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Checks the status first, showing the body on failure, and then parses the body as an object.
     */
    private static JsonObject json(HttpResponse<String> response, int status) {
        assertEquals(status, response.statusCode(), response.body());
        return json(response.body());
    }

    private static JsonObject json(String text) {
        return Json.createReader(new StringReader(text)).readObject();
    }

    /** The property of each item, as a JSON array */
    private static String values(JsonObject collection, String property) {
        // Collects each item's property into a JSON array and renders it. For example, empno of
        // the first page gives "[7369,7499]".
        return collection.getJsonArray("items").stream().map(item -> item.asJsonObject().get(property))
                .collect(Json::createArrayBuilder, (a, v) -> a.add(v), (a, b) -> a.addAll(b)).build().toString();
    }

    /**
     * Finds the first link with that rel. It returns null when there is none, as for next on the
     * last page.
     */
    private static String link(JsonObject resource, String rel) {
        return resource.getJsonArray("links").stream().map(JsonValue::asJsonObject)
                .filter(l -> l.getString("rel").equals(rel)).map(l -> l.getString("href")).findFirst().orElse(null);
    }

    /** The name of the first reason of a 400 response */
    private static String reason(HttpResponse<String> response) {
        // Requires status 400, then reads reasons[0].name.
        return json(response, 400).getJsonArray("reasons").getJsonObject(0).getString("name");
    }

    private static String pem(String type, byte[] der) {
        // The MIME encoder breaks Base64 into 76-character lines between the BEGIN and END lines
        // of the given type.
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder().encodeToString(der) + "\n-----END " + type + "-----\n";
    }

    private static String q(String filter) {
        // Encodes the filter JSON so its braces, quotes and $ survive in the query string.
        return URLEncoder.encode(filter, StandardCharsets.UTF_8);
    }
}
