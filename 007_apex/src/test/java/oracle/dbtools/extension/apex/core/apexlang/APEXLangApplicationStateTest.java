package oracle.dbtools.extension.apex.core.apexlang;

import static oracle.dbtools.extension.apex.command.ApexCommandTest.connect;
import static oracle.dbtools.extension.apex.command.ApexCommandTest.project;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The editor API: a document's diagnostics and suggestions, and the import with a backup.
 */
class APEXLangApplicationStateTest {
    @TempDir
    static Path standin;

    @BeforeAll
    static void standIn() {
        // Set before any test runs, so every test of the class reads the same directory under
        // oracle.standin.dir.
        System.setProperty("oracle.standin.dir", standin.toString());
    }

    @Test
    void documentDiagnosticsAndSuggestions(@TempDir Path dir) throws Exception {
        project(dir, "P2_NAME");
        APEXLangApplicationStateContext context = APEXLangApplicationStateContext.builder().build();
        // The context is activated before any application state is asked of it.
        context.activate();
        URI page = dir.resolve("pages/p00002-other.apx").toUri();
        APEXLangApplicationState state = context.getApplicationState(page);
        // The root is found from a page two folders below it.
        assertEquals(dir.toUri(), state.getRootPath().toUri());

        // Only this unsaved text has the extra property; the file on disk stays as written.
        String text = Files.readString(dir.resolve("pages/p00002-other.apx")).replace("title: Main", "title: Main\n        template: fancy");
        List<APEXLangMessage> diagnostics = state.newDocumentState(text, 2, page, Locale.ROOT, null).getDiagnostics();
        assertEquals(1, diagnostics.size(), diagnostics::toString);
        assertEquals(5, diagnostics.get(0).startLine());
        assertEquals(page.toString(), diagnostics.get(0).filename());
        // the other page's diagnostics hold none of this page's unsaved error
        URI home = dir.resolve("pages/p00001-home.apx").toUri();
        String homeText = Files.readString(dir.resolve("pages/p00001-home.apx"));
        // The home page's state must not pick up the other page's unsaved error.
        assertEquals(List.of(), state.newDocumentState(homeText, 1, home, Locale.ROOT, null).getDiagnostics());

        // Suggestions are asked for at the offset where "title: Main" starts in the unsaved text.
        assertFalse(state.getSuggestions(page, text, text.indexOf("title: Main")).isEmpty());
    }

    @Test
    void importFromTheEditorKeepsTheDeploymentFileAndABackupOfTheInstalledApp(@TempDir Path dir) throws Exception {
        project(dir, "P2_NAME");
        Path deployment = dir.resolve("deployments/default.json");
        // The deployment file is left with only a workspace name. The first import must add app.id
        // to it and keep workspace.name.
        Files.writeString(deployment, "{\"workspace\": {\"name\": \"SCOTT\"}}");
        APEXLangApplicationState state = new APEXLangApplicationState(dir);
        try (Connection conn = connect("editor")) {
            List<APEXLangMessage> messages = state.importApplication(conn, null, true, 2, null, true);
            assertTrue(messages.stream().noneMatch(m -> m.status() == APEXLangMessage.Status.Error), messages::toString);
            APEXLangDeploymentFile written = new APEXLangDeploymentFile(deployment);
            assertEquals("SCOTT", written.getString("workspace.name"));
            BigDecimal appId = written.getNumber("app.id");

            // The second import finds the application already installed. It reports a backup of it
            // under apex-exports.
            messages = state.importApplication(conn, deployment, true, 2, null, true);
            Path backup = dir.resolve("apex-exports/f" + appId + "-1.sql");
            assertTrue(messages.stream().anyMatch(m -> m.message().contains(backup.toString())), messages::toString);
            // The backup holds the application as installed by the first import.
            assertTrue(Files.readString(backup).contains("demo_import.create_application(p_name => 'Demo App'"));
        }
    }
}
