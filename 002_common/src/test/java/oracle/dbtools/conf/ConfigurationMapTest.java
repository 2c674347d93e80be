/*
 * Tests ConfigurationMap reading an XML properties file, where passwords come back as secrets, and
 * its builder, which keeps key order and lets a later value replace an earlier one.
 */
package oracle.dbtools.conf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigurationMapTest {

    @Test
    void readsPoolFileWithPasswordsAsSecrets(@TempDir Path dir) throws IOException {
        Properties properties = new Properties();
        properties.setProperty("db.username", "ORDS_PUBLIC_USER");
        properties.setProperty("db.password", "s3cret");
        Path file = dir.resolve("pool.xml");
        try (OutputStream out = Files.newOutputStream(file)) {
            // storeToXML writes the Properties XML form that read then parses.
            properties.storeToXML(out, null);
        }
        ConfigurationMap pool = ConfigurationMap.read(file);
        assertEquals("ORDS_PUBLIC_USER", pool.get("db.username"));
        assertTrue(pool.getTextOrTextSecret("db.password").isSecret());
        assertEquals("s3cret", pool.getPassword("db.password"));
        // A file that does not exist gives an empty map, not an error.
        assertTrue(ConfigurationMap.read(dir.resolve("missing.xml")).isEmpty());
    }

    @Test
    void laterValuesWinAndNullsAddNothing() {
        // Adding null, as a value or a whole map, changes nothing, so b keeps 2 and a keeps its
        // first position with the value 3.
        ConfigurationMap conf = ConfigurationMap.builder().add("a", "1").add("b", "2").add("a", "3").add("b", (String) null)
                .add((ConfigurationMap) null).build();
        assertEquals(List.of("a", "b"), List.copyOf(conf.toMap().keySet()));
        assertEquals("3", conf.get("a"));
        assertEquals("2", conf.get("b"));
        assertFalse(conf.modify().remove("a").build().containsKey("a"));
    }
}
