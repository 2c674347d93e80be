package oracle.dbtools.common.install;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

/**
 * The layout of a config folder: {@code global/settings.xml} and one folder per pool under
 * {@code databases}, holding its {@code pool.xml}.
 */
public final class LocalConfigStructure {

    private LocalConfigStructure() {
    }

    /**
     * @return the pool names of the config folder, sorted, each with whether its pool.xml exists
     */
    public static Map<String, Boolean> getPools(Path configDir) throws IOException {
        Map<String, Boolean> pools = new TreeMap<>();
        Path databases = configDir.resolve("databases");
        // A missing databases folder gives an empty map, not an error.
        if (Files.isDirectory(databases)) {
            try (Stream<Path> folders = Files.list(databases)) {
                // Plain files under databases are skipped. A folder without pool.xml is still
                // listed, mapped to false.
                folders.filter(Files::isDirectory).forEach(
                        folder -> pools.put(folder.getFileName().toString(), Files.isRegularFile(folder.resolve("pool.xml"))));
            }
        }
        return pools;
    }
}
