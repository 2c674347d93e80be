/*
 * Runs Install.run in-process. One test covers a full install that must write the pool's file; the
 * other covers usage errors that must return status 2.
 */
package oracle.dbtools.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstallTest {

    @Test
    void installWithOptionsAndPasswordStdinSavesThePool(@TempDir Path dir) {
        // The property is set before Install.run so that the run sees it; it stays set for the
        // rest of the JVM.
        System.setProperty("oracle.standin.dir", dir.resolve("db").toString());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int status = Install.run(new String[] {"install", "--config", dir.resolve("conf").toString(), "--db-pool", "hr",
                "--db-hostname", "localhost", "--db-port=1521", "--db-servicename", "installtest", "--admin-user", "SYS",
                "--password-stdin"}, new ByteArrayInputStream("secret\n".getBytes(StandardCharsets.UTF_8)),
                new PrintStream(out, true, StandardCharsets.UTF_8));
        // On failure the captured output becomes the assertion message.
        assertEquals(0, status, out.toString(StandardCharsets.UTF_8));
        assertTrue(Files.exists(dir.resolve("conf/databases/hr/pool.xml")));
    }

    @Test
    void unknownCommandOrOptionIsAUsageError() {
        PrintStream out = new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8);
        // An extra positional word after install and an unknown option after uninstall must both
        // give status 2.
        assertEquals(2, Install.run(new String[] {"install", "everything"}, System.in, out));
        assertEquals(2, Install.run(new String[] {"uninstall", "--no-such-option"}, System.in, out));
    }
}
