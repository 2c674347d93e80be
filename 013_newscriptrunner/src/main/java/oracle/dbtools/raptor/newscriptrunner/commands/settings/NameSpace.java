package oracle.dbtools.raptor.newscriptrunner.commands.settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import oracle.dbtools.raptor.newscriptrunner.util.completer.SemanticCompleter;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpBundleBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpContainer;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpPagesBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Attribute;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Factory;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Option;
import oracle.dbtools.raptor.newscriptrunner.util.parser.OptionBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Parameter;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Synonyms;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;
import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;

/**
 * Container for a settings type with namespace identifier.
 * <p>
 * Associates a {@link Type} (command, script, or any settings group) with a unique
 * namespace identifier. Namespaces provide:
 * <ul>
 *   <li><strong>Scope</strong> - Prevent collisions between identical setting names</li>
 *   <li><strong>Organization</strong> - Group related settings together</li>
 *   <li><strong>Help scoping</strong> - Separate documentation for each context</li>
 *   <li><strong>Flexible addressing</strong> - Access settings by name or via namespace</li>
 * </ul>
 * </p>
 *
 * <p><strong>Settings Access</strong></p>
 * <p>
 * Settings from the root type, the plugin types (see {@code getTypes()}) and their
 * nested types are flattened into a single namespace-scoped map. Access via:
 * </p>
 * <ul>
 *   <li>{@link #getSetting(String)} - by setting name or synonym (no namespace needed)</li>
 *   <li>{@link #getSettings()} - all settings in this namespace</li>
 * </ul>
 * <p>
 * <strong>Important:</strong> A synonym shared by options with different names, or an
 * option defined multiple times with different data types, throws
 * {@link IllegalStateException} during construction.
 * </p>
 *
 *
 * @see Type
 * @see Settings
 */
public final class NameSpace {

    private final String name;
    private final Type rootType;
    private final List<Type> pluginTypes;
    private final Map<String, Option<?>> settings;

    private final Map<String, Option<?>> settingsWithSynonyms;
    private final List<HelpContainer> helpContainers;

    /**
     * Creates a NameSpace from the given builder and flattens settings from root and plugin types.
     * <p><strong>Settings Flattening</strong></p>
     * <p>
     * Settings from the root type and all nested types are combined into a single map.
     * This allows flat access to all settings while maintaining type hierarchy for help text.
     * </p>
     *
     * @param builder the NameSpace builder
     */
    private NameSpace(Builder builder) {
        this.rootType = builder.baseType;
        // Lower-cased once so that lookups which lower-case their input match, for example a type
        // named "Global" gives namespace "global".
        this.name = builder.name.toLowerCase();

        this.helpContainers = Collections.unmodifiableList(builder.helpContainers);
        // List.copyOf detaches this list from the builder, so types added to the builder
        // afterwards do not change this namespace.
        this.pluginTypes = List.copyOf(builder.types);

        final Map<String, Option<?>> mutableOptions = new HashMap<>();
        final Map<String, Option<?>> mutableOptionsWithSynonyms = new HashMap<>();
        // Root first, then plugins in registration order. The order matters: a synonym keeps the
        // first option that claimed it, while the name-keyed map keeps the last option seen with a
        // given name.
        buildOptions(rootType, mutableOptions, mutableOptionsWithSynonyms);
        for (final var plugin : pluginTypes) {
            buildOptions(plugin, mutableOptions, mutableOptionsWithSynonyms);
        }
        // Immutable copies, so getSettings can hand out the same map to every caller.
        this.settings = Map.copyOf(mutableOptions);
        this.settingsWithSynonyms = Map.copyOf(mutableOptionsWithSynonyms);
    }

    /**
     * Gets the namespace identifier.
     *
     * @return namespace name
     */
    public String getName() {
        return name;
    }


    /**
     * Synonyms of the root type only. SettingsImpl registers these as the namespace's aliases, and
     * a namespace is found through them.
     */
    public Synonyms getSynonyms() {
        return rootType.getSynonyms();
    }

    /**
     * Gets the root settings type for this namespace.
     *
     * @return root type
     */
    public Type getRoot() {
        return rootType;
    }

    /**
     * Gets all settings from this namespace.
     *
     * @return unmodifiable map of setting names to options
     */
    public Map<String, Option<?>> getSettings() {
        return settings;
    }

    /**
     * Gets a specific setting by name.
     *
     * @param name setting name
     * @return the Option, or null if not found
     */
    public Option<?> getSetting(String name) {
        // Keys are stored lower-case, so "FEEDBACK" and "feedback" resolve alike; both names and
        // synonyms are found here. A null name throws NullPointerException.
        return settingsWithSynonyms.get(name.toLowerCase());
    }

    /**
     * Gets all plugin types used by this namespace.
     *
     * @return modifiable list of types
     */
    public List<Type> getTypes() {
        // A fresh copy on each call, so changes to it do not affect this namespace.
        return new ArrayList<>(pluginTypes);
    }

    /**
     * Gets help text for a specific setting.
     *
     * @param name setting name
     * @param environment environment for help lookup
     * @return optional help text
     * @throws IllegalArgumentException if setting not found
     */
    public Optional<String> getSettingDescription(String name, Environment environment) {
        // An unknown name throws instead of returning empty, so a missing setting is told apart
        // from a setting with no help text.
        final var setting = getSetting(name.toLowerCase());
        if (setting == null) {
            throw new IllegalArgumentException("no setting found with id " + name);
        }

        // The fallback id is the name as passed, upper-cased, so a synonym yields a different id
        // than the option name; "feedback" gives "FEEDBACK".
        final var helpId = setting
                .getHelpId()
                .orElse(name.toUpperCase());
        final var helpIdWithExtension = helpId + "_" +  HelpPagesBuilder.Extensions.SUMMARY.getDefault();
        // Containers are searched in the order they were added, trying the bare id before the
        // suffixed id in each. The first hit wins, so an earlier container shadows later ones.
        for (final var helpContainer : helpContainers) {
            final var helpTextWithoutExtension = helpContainer
                    .get(helpId, environment);
            if (helpTextWithoutExtension.isPresent()){
                return helpTextWithoutExtension;
            }

            final var helpTextWithExtension = helpContainer
                    .get(helpIdWithExtension, environment);

            if (helpTextWithExtension.isPresent()){
                return helpTextWithExtension;
            }
        }

        return Optional.empty();
    }

    private void buildOptions(Type  type,
                             Map<String, Option<?>> options,
                             Map<String, Option<?>> optionsWithSynonyms) {
        // Parameters are entered only under their lower-cased name, replacing any earlier entry
        // with that name in both maps.
        for (final Parameter<?> parameter : type.getParameters()) {
            final var paramOption = Factory.option(parameter.getId())
                .name(parameter.getName())
                .defaultValue(parameter.getDefaultValue())
                .dataType(parameter.getDataType())
                .capabilities(parameter.getCapabilities().toArray(new Attribute.Capability[0]))
                .completer(parameter.getSemanticCompleters().toArray(new SemanticCompleter[0]))
                .transformer(parameter.getTransformer());

            // Handlers are attached before build, and validateOption then requires that each
            // handler's capability is declared.
            for (final var entry : parameter.getEventHandlers().entrySet()) {
                paramOption.addHandlerForCapability(entry.getKey(), entry.getValue());
            }

            if (parameter.isRequired()) {
                paramOption.required();
            }

            final var option = paramOption.build();
            final var optionName = option.getName().toLowerCase();

            // Validated before insertion, so an invalid option throws before it reaches either
            // map.
            validateOption(option);
            options.put(optionName, option);
            optionsWithSynonyms.put(optionName, option);
        }

        for (final var option : type.getOptions()) {
            validateOption(option);

            // A synonym already present is accepted only when it belongs to an option with the
            // same name, ignoring case, and the same data type. The first option stays in the
            // synonym map in that case.
            for (final String synonym : option.getSynonyms().get()) {
                final var existingOption = optionsWithSynonyms.get(synonym.toLowerCase());
                if (existingOption != null) {
                    if (!option.getName().equalsIgnoreCase(existingOption.getName())) {
                        throw new IllegalStateException((String.format("duplicate synonym: %s, it is used for option %s and option %s",
                                synonym, option.getName(), existingOption.getName())));
                    } else if (!option.getDataType().equals(existingOption.getDataType())) {
                        throw new IllegalStateException((String.format("data type mismatch, option %s is defined multiple times with different data types",
                                option.getName())));
                    }
                } else {
                    optionsWithSynonyms.put(synonym.toLowerCase(), option);
                }
            }
            // Keyed by name, where a later definition with the same name replaces the earlier one.
            options.put(option.getName().toLowerCase(), option);
        }
        // Nested types are flattened depth-first into the same maps, after this type's own
        // parameters and options.
        for (final var childType : type.getNestedTypes()) {
            buildOptions(childType, options, optionsWithSynonyms);
        }
    }

    /**
     * Validates an option's capability configuration.
     * <p><strong>Validation Rules</strong></p>
     * <ul>
     *   <li>If capability NONE is specified, it must be the only capability</li>
     *   <li>Handlers can only be registered for capabilities the option has</li>
     * </ul>
     *
     * @param option the Option to validate
     * @throws IllegalStateException if validation fails
     */
    private void validateOption(Option<?> option) {
        // NONE excludes every other capability; for example {NONE, SETTABLE} is rejected.
        if (option.hasCapability(Attribute.Capability.NONE) && option.getCapabilities().size() > 1) {
            throw new IllegalStateException(String.format("%s capability should be specified alone, and %s has other capabilities with it",
                Attribute.Capability.NONE,
                option.getName()));
        }

        // Every handler key must be one of the option's declared capabilities.
        for (var handlerCapability : option.getEventHandlers().keySet()) {
            if (!option.hasCapability(handlerCapability)) {
                throw new IllegalStateException(String.format("option %s, a handler is defined " +
                                "for %s capability while it does not have that capability defined in the capability's list",
                        option.getName(),
                        handlerCapability));
            }
        }
    }

    /**
     * Creates a NameSpace builder for the given base type.
     *
     * @param baseType the root settings type
     * @return new Builder instance
     */
    public static Builder builder(Type baseType) {
        return new Builder(baseType);
    }

    /**
     * Builder for constructing NameSpace instances.
     */
    public static final class Builder {
        private final String name;
        private final List<Type> types;
        private final Type baseType;
        private final List<HelpContainer> helpContainers;

        /**
         * Creates a builder with the given base type.
         *
         * @param baseType root settings type
         */
        private Builder(Type baseType) {
            this.baseType = baseType;
            // The namespace name is fixed from the base type when the builder is created.
            this.name = baseType.getName();

            this.types = new ArrayList<>();
            this.helpContainers = new ArrayList<>();
        }

        /**
         * Adds plugin types to be merged into this namespace.
         *
         * @param types plugin types to add
         * @return this builder for chaining
         */
        public Builder types(Type... types) {
            Objects.requireNonNull(types, "types list can not be null");
            // List.of throws NullPointerException on a null element, so a null type fails here
            // rather than at build.
            this.types.addAll(List.of(types));
            return this;
        }


        /**
         * Adds help containers used to look up setting help text.
         *
         * @param helpContainers help containers to add
         * @return this builder for chaining
         */
        public Builder helpContainers(HelpContainer... helpContainers) {
            Objects.requireNonNull(helpContainers, "help containers list can not be null");
            // Appended after earlier containers. Insertion order is the lookup priority used by
            // getSettingDescription.
            this.helpContainers.addAll(Arrays.asList(helpContainers));
            return this;
        }

        /**
         * Adds a help container built from the {@code Help} bundle in the
         * package of the given object's class.
         *
         * @param object object whose package holds the help bundle
         * @return this builder for chaining
         */
        public Builder helpContainerFor(Object object){
            // The bundle name comes from the object's runtime class. An instance of a.b.C gives
            // "a.b.Help", and a subclass in another package gives that package's bundle.
            this.helpContainers.add(new HelpBundleBuilder(
                    Objects.requireNonNull(object, "Help container can not be null")
                    .getClass()
                            .getPackageName() + ".Help").build());

            return this;
        }

        /**
         * Builds the NameSpace instance.
         *
         * @return configured NameSpace
         */
        public NameSpace build() {
            return new NameSpace(this);
        }

    }

}
