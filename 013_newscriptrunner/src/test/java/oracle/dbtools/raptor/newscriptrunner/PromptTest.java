/*
 * Drives the interactive prompt end to end. run joins the lines with newlines, feeds them to a new
 * Prompt and returns everything it wrote, prompts included. assertContains then checks that each
 * expected fragment appears in that output.
 */
package oracle.dbtools.raptor.newscriptrunner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;

import oracle.dbtools.raptor.newscriptrunner.commands.settings.SettingPath;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.Settings;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The settings commands as typed at the prompt.
 */
class PromptTest {

    /** Types the lines at a new prompt and returns what it wrote. */
    static String run(Connection conn, String... lines) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] input = String.join("\n", lines).getBytes(Charset.defaultCharset());
        new Prompt(conn).run(new ByteArrayInputStream(input), out);
        return out.toString(Charset.defaultCharset());
    }

    static void assertContains(String output, String... expected) {
        for (String text : expected) {
            // The message is built only on failure and shows the whole output.
            assertTrue(output.contains(text), () -> "no \"" + text + "\" in:\n" + output);
        }
    }

    @Test
    void setThenShowFeedback() throws IOException {
        // The show output follows the prompt written before that line is read.
        assertContains(run(null, "set feedback 5", "show feedback"), "SQL> FEEDBACK ON for 5 or more rows SQL_ID OFF");
    }

    @Test
    void setSeveralSettingsThenShowByPathAndByNamespace() throws IOException {
        // FEEDBAC is an abbreviation, and one SET carries two settings, the second given by its
        // dotted path. show global lists the whole namespace.
        String out = run(null, "SET FEEDBAC 7 feedback.sql_id on", "show feedback.sql_id", "show global");
        assertContains(out, "SQL> true", "global.feedback: FEEDBACK ON for 7 or more rows SQL_ID ON");
    }

    @Test
    void classicSetFeedbackTakesWhatSetDeclines() throws IOException {
        // ONLY, and ON followed by SQL_ID, are taken by the classic SET FEEDBACK handling. maybe
        // is refused with the message listing the accepted values.
        String out = run(null, "set feedback only", "show feedback", "set feedb on sql_id", "show feedback",
                "set feedback maybe");
        assertContains(out, "feedback ONLY SQL_ID OFF", "FEEDBACK ON for 1 or more rows SQL_ID ON",
                "FEEDBACK must be ON, OFF, ONLY or a number");
    }

    @Test
    void rejectedValueIsReportedAndRolledBack() throws IOException {
        // The out-of-range value is reported, show still gives 6, and no "null" is printed.
        String out = run(null, "set feedback 99999999", "show feedback");
        assertContains(out, "FEEDBACK 99999999 is out of range", "FEEDBACK ON for 6 or more rows");
        assertFalse(out.contains("null"), out);
        Settings settings = ScriptRunnerContext.getCurrentContext().getService(Settings.class);
        // The setting stays unset, so the rejected value left nothing behind in the context the
        // prompt made current.
        assertNull(settings.getSettingValue(SettingPath.of("feedback")));
    }

    @Test
    void helpListsCommandsAndShowsTheirPages() throws IOException {
        // For an unknown topic the words are joined in the message, as SETNOTHING.
        String out = run(null, "help", "help set global.feedback", "help show", "help set nothing");
        assertContains(out, "SET        Sets script runner settings", "SET GLOBAL.FEEDBACK",
                "Shows the number of rows", "Default Value:", "SHOW setting|namespace", "No help for SETNOTHING.");
    }

    @Test
    void storeSetWritesLinesThatRestoreTheSettings(@TempDir Path dir) throws IOException {
        Path file = dir.resolve("settings.sql");
        assertContains(run(null, "set feedback only", "store set " + file), "Wrote file " + file);
        // The file holds exactly one line, and running that line again restores ONLY.
        assertEquals(List.of("set feedback ONLY"), Files.readAllLines(file));
        assertContains(run(null, Files.readString(file), "show feedback"), "feedback ONLY SQL_ID OFF");
    }

    @Test
    void parsedCommandErrorsEndWithTheHelpHint() throws IOException {
        String out = run(null, "echo 1 2", "echo -repeat 2 3", "echo 1 x", "echo", "help echo");
        // Splitting on [3] counts its occurrences: -repeat 2 must print [3] exactly twice.
        assertEquals(2, out.split("\\[3]", -1).length - 1, out);
        // Each failing echo ends with the help hint, and help echo lists -repeat under ECHO.
        assertContains(out, "[1, 2]", "Invalid value \"x\" for number", "Missing value for number",
                "For help, type HELP ECHO", "ECHO\n\t-repeat");
    }
}
