/*
 * Runs APEX VALIDATE, GENERATE and IMPORT by feeding typed lines to a Prompt, then checks the
 * printed output, the files written and rows read back over JDBC. The project helper writes a
 * two-page app whose page 2 item name each test picks, so the same project can import cleanly or
 * clash. Validate and generate run with no connection. The import tests connect to the "imported"
 * or "failed" service.
 */
package oracle.dbtools.extension.apex.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.dbtools.extension.apex.core.apexlang.APEXLangDeploymentFile;
import oracle.dbtools.raptor.newscriptrunner.Prompt;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * APEX VALIDATE, IMPORT and GENERATE as typed at the prompt; imports run on the database stand-in.
 */
public class ApexCommandTest {
    /**
     * Static, so JUnit creates it once for the class and every test shares it.
     */
    @TempDir
    static Path standin;

    @BeforeAll
    static void standIn() {
        // Set in @BeforeAll, so it is in place before any test runs and stays set for the whole
        // class.
        System.setProperty("oracle.standin.dir", standin.toString());
    }

    /** Types the lines at a new prompt and returns what it wrote. */
    public static String run(Connection conn, String... lines) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The lines are joined with "\n", one prompt line each, and encoded and decoded with the
        // same default charset so the text round-trips.
        new Prompt(conn).run(new ByteArrayInputStream(String.join("\n", lines).getBytes(Charset.defaultCharset())), out);
        return out.toString(Charset.defaultCharset());
    }

    public static void assertContains(String output, String... expected) {
        for (String text : expected) {
            // The message is built only on failure and shows both the missing text and the whole
            // output.
            assertTrue(output.contains(text), () -> "no \"" + text + "\" in:\n" + output);
        }
    }

    public static Connection connect(String service) throws SQLException {
        return DriverManager.getConnection("jdbc:oracle:thin:scott/tiger@localhost:1521/" + service);
    }

    /** An application of two pages, the second with an item named as the second argument. */
    public static Path project(Path dir, String otherItem) throws IOException {
        Files.createDirectories(dir.resolve("pages"));
        Files.createDirectories(dir.resolve("deployments"));
        Files.writeString(dir.resolve("application.apx"), "application (\n    name: Demo App\n    alias: DEMO\n)\n");
        // Page 1's region SQL is a fenced block indented 12 spaces, with "from" 2 further in. The
        // import test expects it back as "select 'it''s' as greeting\n  from dual", with the
        // common indent gone and the doubled quote kept.
        Files.writeString(dir.resolve("pages/p00001-home.apx"), "page 1 (\n    name: Home\n    alias: HOME\n"
                + "    region hello (\n        title: Hello\n        source.sql:\n            ```sql\n"
                + "            select 'it''s' as greeting\n              from dual\n            ```\n    )\n"
                + "    item P1_NAME (\n        label: Name\n        layout.region: @hello\n    )\n)\n");
        Files.writeString(dir.resolve("pages/p00002-other.apx"), "page 2 (\n    name: Other\n    alias: OTHER\n"
                + "    region main (\n        title: Main\n    )\n    item " + otherItem + " (\n        label: Other\n    )\n)\n");
        // The import takes app id 300 from here when its command gives no id.
        Files.writeString(dir.resolve("deployments/default.json"), "{\"app\": {\"id\": 300}}");
        return dir;
    }

    private static String query(Connection conn, String sql) throws SQLException {
        try (ResultSet rs = conn.createStatement().executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    @Test
    void validateReportsSuccessThenTheBrokenPropertyAtItsFileAndLine(@TempDir Path dir) throws IOException {
        project(dir, "P2_NAME");
        assertContains(run(null, "apex validate -input " + dir), "Validation successful.");
        Files.writeString(dir.resolve("application.apx"), "application (\n    name: Demo App\n    alias: DEMO\n"
                + "    debugging: maybe\n)\n");
        assertContains(run(null, "apex validate -input " + dir), "Compilation failed with 1 error(s):",
                "application.apx:4:5: ");
    }

    @Test
    void generateWritesAStarterAppThatValidates(@TempDir Path dir) throws IOException {
        // Both commands go to one prompt, so validate checks the folder generate has just made,
        // named after the alias under -dir.
        String out = run(null, "apex generate -dir " + dir + " -name \"My App\" -alias myapp -id 200 -workspace dev",
                "apex validate -input " + dir.resolve("myapp"));
        assertContains(out, "Created the application in " + dir.resolve("myapp"), "Validation successful.");
        // The lower-case alias and workspace come back upper-case: "MYAPP" in the source, "DEV" in
        // the deployment file.
        assertContains(Files.readString(dir.resolve("myapp/application.apx")), "name: My App", "alias: MYAPP");
        APEXLangDeploymentFile deployment = new APEXLangDeploymentFile(dir.resolve("myapp/deployments/default.json"));
        assertEquals(new BigDecimal(200), deployment.getNumber("app.id"));
        assertEquals("DEV", deployment.getString("workspace.name"));

        // -workspaceid cannot be resolved unconnected: -force must leave the folder as it is
        assertContains(run(null, "apex generate -dir " + dir + " -alias myapp -workspaceid 5 -force"),
                "-workspaceid needs a database connection");
        assertTrue(Files.exists(dir.resolve("myapp/application.apx")));
    }

    @Test
    void importRecordsTheApplicationAndCommits(@TempDir Path dir) throws Exception {
        project(dir, "P2_NAME");
        // The rows are read through the second connection, so the checks pass only if the import
        // committed.
        try (Connection conn = connect("imported"); Connection other = connect("imported")) {
            // No workspace or id option is given, so the workspace comes from the connected schema
            // and id 300 comes from deployments/default.json.
            assertContains(run(conn, "apex import -input " + dir),
                    "Importing application 300 into workspace SCOTT", "Import successful.");
            assertEquals("Demo App", query(other, "select name from demo_applications where application_id = 300"));
            assertEquals("2", query(other, "select count(*) from demo_items where application_id = 300"));
            assertEquals("select 'it''s' as greeting\n  from dual",
                    query(other, "select sql from demo_regions where static_id = 'hello'"));
        }
    }

    @Test
    void importErrorIsReportedAtItsSourceAndRolledBack(@TempDir Path dir) throws Exception {
        project(dir, "P1_NAME");
        try (Connection conn = connect("failed")) {
            // With P1_NAME on both pages, the database rejects the second item.
            assertContains(run(conn, "apex import -input " + dir), "Import failed:",
                    "pages/p00002-other.apx:7:5: ORA-00001: unique constraint violated");
            // Even the importing connection sees no application, so the whole import was rolled
            // back.
            assertEquals("0", query(conn, "select count(*) from demo_applications"));
        }
    }
}
