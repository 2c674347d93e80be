package oracle.dbtools.raptor.newscriptrunner.commands.settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;

import oracle.dbtools.raptor.newscriptrunner.util.parser.Option;
import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;

/**
 * Settings management interface providing namespace-scoped access to settings.
 * <p>
 * {@code Settings} is the primary interface for accessing and managing settings across the system.
 * Settings are organized into logical namespaces (e.g., "global") and
 * accessed using dot-separated paths like "global.feedback".
 * <p><strong>Namespace Architecture</strong></p>
 * <p>
 * Settings are grouped by namespace to:
 * </p>
 * <ul>
 *   <li><strong>Prevent collisions</strong> - Same setting name in different contexts</li>
 *   <li><strong>Scope help text</strong> - Separate help bundles per namespace</li>
 *   <li><strong>Organize discovery</strong> - Find settings by functional area</li>
 * </ul>
 *
 * <p><strong>Feature Registration</strong></p>
 * <p>
 * Register {@link Feature} implementations via Java's ServiceLoader mechanism; each
 * feature adds its namespaces to the {@link Builder}.
 * </p>
 *
 *
 * @see Feature
 * @see NameSpace
 * @see Option
 * @see SettingPath
 */
public interface Settings {
    /**
     * Finds a namespace by name or alias.
     *
     * @param name the namespace identifier
     * @return optional containing the namespace if found
     */
    Optional<NameSpace> getNameSpace(String name);

    /**
     * Returns all registered namespaces.
     *
     * @return list of all namespaces in registration order
     */
    List<NameSpace> getNameSpaces();

    /**
     * Returns all settings indexed by their full paths.
     *
     * @return map of paths to setting definitions
     */
    Map<SettingPath, Option<?>> getAllSettings();

    /**
     * Finds a setting definition by path.
     *
     * @param path the dot-separated path (e.g., "global.feedback")
     * @return optional containing the setting if found
     */
    Optional<Option<?>> getSetting(SettingPath path);

    /**
     * Sets a setting's value by path.
     *
     * @param path the dot-separated path
     * @param value the new value to set
     * @return true if the value was set successfully, false otherwise
     */
    boolean setValue(SettingPath path, Object value);

    /**
     * Gets a setting's value by path.
     *
     * @param path the dot-separated path
     * @return the current value of the setting
     */
    Object getSettingValue(SettingPath path);

    /**
     * Gets the help description for a setting.
     *
     * @param path the dot-separated path
     * @param env environment for localization
     * @return optional containing the localized description
     */
    Optional<String> getSettingDescription(SettingPath path, Environment env);

    /**
     * Creates a new Settings builder.
     *
     * @return empty Settings builder
     */
    static Builder builder() {
        // Each call returns an independent builder with no namespaces.
        return new Builder();
    }

    /**
     * Functional interface for settings feature registration.
     * <p>
     * Implementations are loaded via {@link java.util.ServiceLoader} and configure
     * settings by registering namespaces during initialization.
     * </p>
     *
     * @see Builder#register(Feature)
     * @see Builder#registerFeatures()
     */
    @FunctionalInterface
    interface Feature {
        /**
         * Configures settings by adding namespaces to the builder.
         *
         * @param builder the settings builder to configure
         */
        void configure(Builder builder);
    }

    /**
     * Fluent builder collecting the namespaces for a Settings instance.
     * <p>
     * Provides two registration modes:
     * </p>
     * <ul>
     *   <li>{@link #register(Feature)} - Explicit feature registration</li>
     *   <li>{@link #registerFeatures()} - Automatic discovery via ServiceLoader</li>
     * </ul>
     */
    final class Builder {
        /**
         * Kept in the order added; SettingsImpl preserves that order, and an alias collision is
         * reported against the earlier namespace.
         */
        private final List<NameSpace> nameSpaces = new ArrayList<>();

        private Builder() {
        }

        /**
         * Adds a namespace to the builder.
         *
         * @param nameSpace the namespace to add
         * @return this builder for method chaining
         */
        public Builder addNameSpace(NameSpace nameSpace) {
            // Duplicates are not checked here; collisions surface as IllegalStateException when
            // SettingsImpl is built.
            nameSpaces.add(nameSpace);
            return this;
        }

        /**
         * Registers a settings feature to configure this builder.
         *
         * @param feature the feature to register
         * @return this builder for method chaining
         */
        public Builder register(Feature feature) {
            // Runs the feature immediately; it may add any number of namespaces, including none.
            feature.configure(this);
            return this;
        }

        /**
         * Discovers and registers all {@link Feature} implementations.
         * <p>
         * Uses Java's {@link ServiceLoader} to find implementations on the classpath.
         * </p>
         *
         * @return this builder for method chaining
         */
        public Builder registerFeatures() {
            // ServiceLoader.load(Class) uses the thread context class loader. Iteration order sets
            // namespace order, and a provider that cannot be loaded raises
            // ServiceConfigurationError here.
            final ServiceLoader<Feature> features = ServiceLoader.load(Feature.class);
            features.forEach(this::register);
            return this;
        }

        /**
         * Returns the list of namespaces added to this builder.
         *
         * @return the builder's list of namespaces
         */
        public List<NameSpace> nameSpaces() {
            // Returns the live list, so changes made through it change the builder's contents.
            return nameSpaces;
        }
    }

}
