package oracle.dbtools.conf;

/**
 * Settings a pool gets from elsewhere than its own files; a local pool is handed one and needs
 * nothing from it yet.
 */
public final class ProcessedConfigurationSettingsProvider {
    /**
     * No instances can be made; the class is used only as a type.
     */
    private ProcessedConfigurationSettingsProvider() {
    }
}
