/*
 * Runs Config.run in-process against a JUnit temporary folder, feeding standard input from a
 * string and discarding output. It then reads the files written to check settings, rejected
 * values, secrets and deletion.
 */
package oracle.dbtools.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest {
    @TempDir
    Path config;

    /**
     * Returns Config.run's exit status, with input as UTF-8 standard input.
     */
    private int config(String input, String... args) throws Exception {
        return Config.run(args, new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)),
                new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8));
    }

    @Test
    void setsSettingsAndSecretsInTheConfigFolderFiles() throws Exception {
        String dir = config.toString();
        assertEquals(0, config("", "--config", dir, "--global", "set", "error.responseFormat", "html"));
        assertEquals(0, config("", "--config", dir, "--db-pool", "hr", "set", "db.username", "hr"));
        // The non-numeric port must fail with status 1 and leave pool.xml without db.port, as
        // checked below.
        assertEquals(1, config("", "--config", dir, "--db-pool", "hr", "set", "db.port", "one"));
        // The secret's value comes from standard input, not from the arguments.
        assertEquals(0, config("s3cret\n", "--config", dir, "--db-pool", "hr", "secret", "db.password"));

        assertTrue(Files.readString(config.resolve("global/settings.xml")).contains(">html<"));
        String pool = Files.readString(config.resolve("databases/hr/pool.xml"));
        assertTrue(pool.contains("\"db.username\">hr<") && !pool.contains("db.port"), pool);
        // Only the key is checked, not the stored form of the value.
        assertTrue(Files.readString(config.resolve("databases/hr/wallet.properties")).contains("db.password="));

        assertEquals(0, config("", "--config", dir, "--db-pool", "hr", "delete", "db.password"));
        assertFalse(Files.readString(config.resolve("databases/hr/wallet.properties")).contains("db.password"));
    }
}
