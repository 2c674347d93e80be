/*
 * Writes a cloud connection file and a config.json, creates HR's EMP and DEPT tables, and then
 * serves the folder. The tests send GETs to the running server. configure replaces the whole
 * config.json with a one-second refresh interval. Tests that call it poll in a bounded loop until
 * the running server shows the change. All tests share one server and one file, so each sees
 * whatever query and pools the last configure call wrote.
 */
package oracle.dbtools.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The REST services of a pool of config.json whose metadataSource is CLOUD: an apiSpecs entry over
 * table EMP and an autoApiSpecs entry for table DEPT of the pool's schema HR, on the database stand-in;
 * pools added to and removed from the file, and a file naming an unknown connection.
 */
class ServeCloudMetadataTest {
    @TempDir
    static Path dir;
    static Serve serve;

    @BeforeAll
    static void start() throws Exception {
        // Set before the database connection and before Serve starts.
        System.setProperty("oracle.standin.dir", dir.resolve("db").toString());
        // The connection id maps to user HR, a secret id and the cloudspecs connect string. The
        // secret id maps to the password hr that the create user below gives.
        Files.writeString(dir.resolve("cloud.json"), "{\"databaseToolsConnections\":{\"ocid1.dbtc..hr\":{\"userName\":\"HR\","
                + "\"userPasswordSecretId\":\"ocid1.secret..hr\",\"connectionString\":\"localhost:1521/cloudspecs\"}},"
                + "\"secrets\":{\"ocid1.secret..hr\":\"hr\"}}");
        // Points oci.standin.file at this file before Serve starts.
        System.setProperty("oci.standin.file", dir.resolve("cloud.json").toString());
        try (Connection db = DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521/cloudspecs", "sys", "secret");
                Statement sql = db.createStatement()) {
            // Creates the tables as sys on the service named by the connection file: two EMP rows
            // (sal 800 and 1600) and two DEPT rows.
            for (String statement : List.of("create user hr identified by hr",
                    "create table hr.emp (empno number(4) primary key, ename varchar2(20), sal number(7,2))",
                    "insert into hr.emp values (7369, 'SMITH', 800), (7499, 'ALLEN', 1600)",
                    "create table hr.dept (deptno number(2) primary key, dname varchar2(14))",
                    "insert into hr.dept values (10, 'ACCOUNTING'), (20, 'RESEARCH')")) {
                sql.execute(statement);
            }
        }
        // Writes the first config.json, with pool hr and the default query, before starting.
        configure("select empno, ename from emp order by empno");
        // Serve reads config.json from dir, with HTTP port 0.
        serve = Serve.start(dir, 0);
    }

    @AfterAll
    static void stop() {
        serve.stop();
    }

    @Test
    void specOperationIsServed() throws Exception {
        // GET api/emps/{id} binds 7499 to :id. The reply starts with ename, the only column the
        // query selects.
        assertTrue(get("hr/api/emps/7499").startsWith("{\"ename\":\"ALLEN\","), get("hr/api/emps/7499"));
    }

    @Test
    void autoSpecObjectIsServed() throws Exception {
        // The autoApiSpecs alias departments exposes DEPT: an item by key, a collection whose
        // describedby link is the alias's catalog, and that catalog titled HR.DEPT.
        assertTrue(get("hr/departments/20").startsWith("{\"deptno\":20,\"dname\":\"RESEARCH\","), get("hr/departments/20"));
        String collection = get("hr/departments/");
        assertTrue(collection.contains("\"describedby\",\"href\":\"" + serve.url() + "hr/metadata-catalog/departments/\""), collection);
        assertTrue(get("hr/metadata-catalog/departments/").contains("\"title\":\"HR.DEPT\""));
    }

    @Test
    void addedPoolIsRoutedAndRemovedOneIsNot() throws Exception {
        configure("select empno, ename from emp order by empno", "hr", "sales");
        // Polls up to 50 times at 200 ms, about 10 s in all, until the refresh routes the new
        // pool. Pool sales uses connection hr, so it sees the same DEPT rows.
        for (int i = 0; i < 50 && status("sales/api/emps") != 200; i++) {
            Thread.sleep(200);
        }
        assertTrue(get("sales/departments/10").contains("ACCOUNTING"));
        // Writing hr alone drops sales. The loop waits for 404, and hr still counts both EMP rows.
        configure("select empno, ename from emp order by empno", "hr");
        for (int i = 0; i < 50 && status("sales/api/emps") != 404; i++) {
            Thread.sleep(200);
        }
        assertEquals(404, status("sales/api/emps"));
        assertTrue(get("hr/api/emps").contains("\"count\":2"));
    }

    @Test
    void refreshNamingAnUnknownConnectionChangesNothing() throws Exception {
        // Pool unknown gets connection id ocid1.dbtc..unknown, which the connection file lacks.
        configure("select empno, ename from emp order by empno", "hr", "kept");
        for (int i = 0; i < 50 && status("kept/api/emps") != 200; i++) {
            Thread.sleep(200);
        }
        configure("select empno, ename from emp order by empno", "hr", "added", "unknown");
        // Waits 2.5 s, more than two refresh intervals. Pool kept must still serve and added must
        // still be 404, so the file holding an unknown connection left the running pools
        // unchanged.
        Thread.sleep(2500);
        assertTrue(get("kept/api/emps").contains("\"count\":2"));
        assertEquals(404, status("added/api/emps"));
        // Writes the hr-only file back for the tests that follow.
        configure("select empno, ename from emp order by empno", "hr");
    }

    @Test
    void changedSpecIsServedAfterTheRefresh() throws Exception {
        assertTrue(get("hr/api/emps").contains("\"count\":2"), get("hr/api/emps"));
        // Only 1600 is over 1000, so the changed query gives count 1. The loop waits until that
        // count is served.
        configure("select ename from emp where sal > 1000");
        for (int i = 0; i < 50 && !get("hr/api/emps").contains("\"count\":1"); i++) {
            Thread.sleep(200);
        }
        assertTrue(get("hr/api/emps").startsWith("{\"items\":[{\"ename\":\"ALLEN\"}],"), get("hr/api/emps"));
    }

    /**
     * Writes config.json: the pools (by default hr) of HR, whose spec's GET api/emps runs the query,
     * GET api/emps/{id} one row
     */
    private static void configure(String query, String... pools) throws Exception {
        // The query argument goes into a JSON string through formatted, so it must contain no
        // double quotes.
        String spec = """
                {"openapi": "3.0.3", "info": {"title": "emps", "version": "1"}, "servers": [{"url": "/api"}], "paths": {
                  "/emps": {"get": {"responses": {"200": {"description": "rows"}},
                    "x-dbtools-operation": {"sourceType": "json/collection", "source": "%s"}}},
                  "/emps/{id}": {"get": {"responses": {"200": {"description": "row"}},
                    "parameters": [{"name": "id", "in": "path", "required": true, "schema": {"type": "integer"}}],
                    "x-dbtools-operation": {"sourceType": "json/item", "source": "select ename from emp where empno = :id"}}}}}
                """.formatted(query);
        // Jackson writes the maps. Each pool routes by its own name and uses connection hr unless
        // it is named unknown. Every pool carries the same apiSpecs and autoApiSpecs. No pools
        // given means pool hr.
        Files.writeString(dir.resolve("config.json"), new ObjectMapper().writeValueAsString(Map.of(
                "global", Map.of("metadataSource", "CLOUD", "configRefreshInterval", "1s"),
                "pools", Stream.of(pools.length == 0 ? new String[] {"hr"} : pools).map(pool -> Map.of("poolRouteValue", pool,
                        "databaseToolsConnectionId", "ocid1.dbtc.." + (pool.equals("unknown") ? pool : "hr"), "apiSpecs", List.of(Map.of("key", "emps", "content", spec)),
                        "autoApiSpecs", List.of(Map.of("alias", "departments", "databaseObjectName", "DEPT")))).toList())));
    }

    /**
     * Requires 200, showing the body otherwise, and returns the body.
     */
    private static String get(String path) throws Exception {
        HttpResponse<String> response = send(path);
        assertEquals(200, response.statusCode(), response.body());
        return response.body();
    }

    private static int status(String path) throws Exception {
        return send(path).statusCode();
    }

    private static HttpResponse<String> send(String path) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(serve.url() + path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }
}
