package oracle.dbtools.conf;

import java.nio.file.Path;

/**
 * The config folder the program runs with: global/settings.xml, databases/&lt;pool&gt;/pool.xml ...
 */
public final class ConfigurationContext {
    private final Path folder;

    private ConfigurationContext(Path folder) {
        this.folder = folder;
    }

    /**
     * The folder is not checked: null is accepted and stands for running without a config folder.
     */
    public static ConfigurationContext of(Path folder) {
        return new ConfigurationContext(folder);
    }

    /**
     * @return the config folder, or null when there is none
     */
    public Path folder() {
        return folder;
    }
}
