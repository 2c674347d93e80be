package oracle.dbtools.raptor.newscriptrunner.commands.settings;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import oracle.dbtools.raptor.newscriptrunner.commands.settings.util.SettingPaths;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Attribute;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Option;
import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;

/**
 * Implementation of Settings interface.
 * <p>
 * Manages all namespaces and settings, handles registration, lookups, validation,
 * and resolution. Instances are created via {@link SettingsProviderFactory}.
 * <p><strong>Registration Process:</strong></p>
 * <p>
 * During construction, processes all registered NameSpaces to:
 * </p>
 * <ul>
 *   <li>Register namespace aliases</li>
 *   <li>Validate alias collisions between different namespaces</li>
 *   <li>Index all settings by full path (namespace.name)</li>
 *   <li>Throw exceptions on duplicate settings with different data types</li>
 * </ul>
 *
 * <p><strong>Thread Safety</strong></p>
 * <p>
 * Settings values are stored in a {@link ConcurrentHashMap}.
 * </p>
 *
 * @see Settings
 * @see SettingsProviderFactory
 * @see NameSpace
 * @see Option
 */
final class SettingsImpl implements Settings {

  private final List<NameSpace> namespaces;
  private final Map<String, NameSpace> nameSpacesWithAliases;

  private final Map<SettingPath, Option<?>> allSettings;
    /**
     * Current settings values storage.
     * Key: canonical path (namespace.settingname), Value: runtime value.
     */
  private final Map<SettingPath, Object> currentSettingsValues = new ConcurrentHashMap<>();

  /**
   * Creates the Settings implementation from registered namespaces.
   * <p>
   * Processes all namespaces during construction to:
   * </p>
   * <ol>
   *   <li>Register aliases with collision detection</li>
   *   <li>Index settings by full path</li>
   *   <li>Validate no duplicate settings with different types</li>
   *   <li>Make all collections immutable</li>
   * </ol>
   *
   * @param nameSpaces collection of namespaces to manage
   * @throws IllegalStateException if namespace or setting collisions are detected
   */
  public SettingsImpl(Collection<NameSpace> nameSpaces) {
    // List.copyOf throws NullPointerException on a null namespace and detaches this list from the
    // caller's collection.
    this.namespaces = List.copyOf(nameSpaces);

    final Map<String, Option<?>> existingSettings = new HashMap<>();
    final Map<String, NameSpace> mutableNameSpacesWithAliases = new HashMap<>();
    final Map<SettingPath, Option<?>> mutableAllSettings = new HashMap<>();

    for (final var nameSpace : namespaces) {
      // Aliases are lower-cased so getNameSpace is case-insensitive. A namespace can be found only
      // through its root type's synonyms.
      for (final var synonym : nameSpace.getSynonyms().get()) {
        final var previous = mutableNameSpacesWithAliases.putIfAbsent(synonym.toLowerCase(), nameSpace);
        // Identity check: one namespace may list an alias twice, but a second namespace claiming
        // the same alias throws.
        if (previous != null && previous != nameSpace) {
          throw new IllegalStateException("namespace token collision for '" + synonym + "' between namespaces: " + previous + " and " + nameSpace);
        }
      }

      for (final var e : nameSpace.getSettings().entrySet()) {
        final var settingId = e.getKey();
        final var setting = e.getValue();
        // Setting keys come lower-cased from NameSpace, so namespace "global" and key "feedback"
        // give "global.feedback".
        final var settingPath = SettingPath.of(nameSpace.getName(), settingId);
        final var normalizedPath =  SettingPaths.normalize(settingPath);

        // Each normalized path may map to only one option.
        if (mutableAllSettings.containsKey(normalizedPath)) {
          throw new IllegalStateException("duplicate setting path '" + normalizedPath + "'");
        }

        mutableAllSettings.put(normalizedPath, setting);


        // The same setting id may appear in several namespaces only with equal data types. For
        // example, "feedback" as Integer in both "global" and "sql" is accepted.
        final var existingSetting = existingSettings.get(settingId);
        if(existingSetting != null && !existingSetting.getDataType().equals(setting.getDataType())) {
            throw new IllegalStateException("duplicate option names across namespaces that have different datatypes");
        }
        existingSettings.put(settingId, setting);
      }
    }

    this.nameSpacesWithAliases = Map.copyOf(mutableNameSpacesWithAliases);
    this.allSettings = Map.copyOf(mutableAllSettings);
  }

  /**
   * {@inheritDoc}
   * <p>
   * Returns a map of all settings keyed by the normalized form of
   * {@code namespace.settingname}.
   * </p>
   * @see NameSpace#getName()
   */
  @Override
  public Map<SettingPath, Option<?>> getAllSettings() {
    return allSettings;
  }

  /**
   * {@inheritDoc}
   * <p>
   * Performs case-insensitive lookup of namespace by token or alias.
   * </p>
   */
  @Override
  public Optional<NameSpace> getNameSpace(String name) {
    if (name == null || name.isBlank()) {
      throw new IllegalArgumentException("namespace name can not be null or blank");
    }

    // Keys are lower-case, so "GLOBAL" and "global" find the same namespace.
    return Optional.ofNullable(nameSpacesWithAliases.get(name.toLowerCase()));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<NameSpace> getNameSpaces() {
    return namespaces;
  }

  /**
   * {@inheritDoc}
   * <p>
   * Supports both namespace-prefixed paths (e.g., "global.feedback") and
   * namespace-less paths (e.g., "feedback" which uses "global" namespace).
   * </p>
   */
  @Override
  public Optional<Option<?>> getSetting(SettingPath path) {
    // A path without a namespace uses "global". Only the first and last segments are consulted, so
    // "sql.core.sqlformat" looks up "sqlformat" in "sql".
    var nameSpaceOpt = getNameSpace(path.namespaceId().orElse("global"));

      return nameSpaceOpt.map(nameSpace -> nameSpace.getSetting(path.last()));
  }

    /**
     * {@inheritDoc}
     * <p>
     * Validates that the value type matches the setting's data type before storing.
     * Values are stored in a {@link ConcurrentHashMap}.
     * </p>
     *
     * @throws IllegalArgumentException if setting not found or value type mismatches
     * @throws IllegalStateException if setting does not have SETTABLE capability
     */
    @Override
    public boolean setValue(SettingPath path, Object value) {
        final var setting = getSetting(Objects.requireNonNull(path))
                .orElseThrow(() -> new IllegalArgumentException("No Setting found with the provided path: " + path));
        final Class<?> dataType = setting.getDataType();
        // The type is checked before the capability, so a wrongly typed value raises
        // IllegalArgumentException even for a setting that is not settable. A setting without a
        // data type accepts any value.
        if (value != null && dataType != null && !dataType.isInstance(value)) {
            throw new IllegalArgumentException("value type '" + value.getClass().getName()
                    + "' does not match '"
                    + dataType.getName() + "' for '" + path + "'");
        }

        if (!setting.hasCapability(Attribute.Capability.SETTABLE)) {
            throw new IllegalStateException(path + " does not have permission to be set");
        }

        // Stored under the canonical path, so a value set through an alias or synonym reads back
        // through the option name. A null value removes the stored one, so the default applies again.
        final var canonicalPath = canonicalPath(path);
        currentSettingsValues.compute(canonicalPath, (k, old) -> value);
        return true;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Retrieval order:
     * </p>
     * <ol>
     *   <li>Check {@link #currentSettingsValues} for modified value</li>
     *   <li>Fall back to {@link Option#getDefaultValue()} if not set</li>
     * </ol>
     *
     * @throws IllegalArgumentException if setting not found
     * @throws IllegalStateException if setting does not have SHOWABLE capability
     */
    @Override
    public Object getSettingValue(SettingPath path) {

        final var setting = getSetting(Objects.requireNonNull(path)).orElseThrow(() -> new IllegalArgumentException("No Setting found with the provided path: " + path));

        if (!setting.hasCapability(Attribute.Capability.SHOWABLE)) {
            throw new IllegalStateException(path + " does not have the permission to be shown");
        }

        final var canonicalPath = canonicalPath(path);
        // The option's default is returned until a value has been stored for this setting.
        return currentSettingsValues.getOrDefault(canonicalPath, setting.getDefaultValue());
    }

  @Override
  public Optional<String> getSettingDescription(SettingPath path, Environment environment) {
    // A missing namespace gives empty, but an unknown setting in an existing namespace throws
    // IllegalArgumentException from NameSpace.
    final var nameSpace = getNameSpace(path
            .namespaceId()
            .orElse("global"));

    if (nameSpace.isPresent()) {
      return nameSpace.get()
              .getSettingDescription(path.last(), environment);
    }
    return Optional.empty();
  }

    /**
     * Resolves aliases and synonyms to the namespace name and option name.
     */
    private SettingPath canonicalPath(SettingPath path) {
    Objects.requireNonNull(path, "path can not be null");
    final var nameSpaceOpt = getNameSpace(path.namespaceId().orElse("global"));
    final var optionOpt = getSetting(path);

    if (optionOpt.isEmpty() || nameSpaceOpt.isEmpty()) {
      throw new IllegalArgumentException("No Setting found with the provided path: " + path);
    }

    // Built from the namespace name and the option name, both lower-cased by SettingPath.of, so
    // all spellings of one setting share a key.
    return SettingPath.of(nameSpaceOpt.get().getName(), optionOpt.get().getName());
  }
}
