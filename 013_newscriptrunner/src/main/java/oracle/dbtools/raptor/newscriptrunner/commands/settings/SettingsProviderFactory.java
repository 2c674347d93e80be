package oracle.dbtools.raptor.newscriptrunner.commands.settings;

import java.util.List;

import oracle.dbtools.raptor.newscriptrunner.util.container.ProviderFactory;

/**
 * Provider factory for the {@link Settings} service.
 * <p>
 * Creates and configures a Settings instance. Discovers and registers
 * all NameSpaces from {@link Settings.Feature} implementations using ServiceLoader.
 *
 * @see Settings
 * @see SettingsImpl
 * @see NameSpace
 */
public class SettingsProviderFactory implements ProviderFactory<Settings> {
    @Override
    public Class<Settings> getType() {
        return Settings.class;
    }

    @Override
    public Role getRole() {
        return Role.SERVICE;
    }

    @Override
    public Settings create(CreateContext context) {

        // Each create reruns ServiceLoader discovery and returns a new instance whose values start
        // empty. Namespace or setting collisions throw IllegalStateException here.
        final List<NameSpace> nameSpaces = Settings.builder()
                .registerFeatures()
                .nameSpaces();

        return new SettingsImpl(nameSpaces);
    }
}
