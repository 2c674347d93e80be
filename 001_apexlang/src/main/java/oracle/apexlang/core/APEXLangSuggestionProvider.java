/*
 * Works out what code completion to offer at one character offset of one file, using the last
 * compilation result held in the compiler context. getSuggestions first looks for a component
 * parameter value or a syntax error at the offset that already carries suggestions. Otherwise it
 * lists the enclosing component's unset properties, group names and child component types.
 * addProperty turns each property into a suggestion whose children are its possible values. For
 * child components, addChildComponentSuggestions inserts a placeholder into the shared file
 * content, recompiles and then restores the content, so calls on one context must not overlap.
 */
package oracle.apexlang.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Getter;

import oracle.apexlang.APEXAppFile;
import oracle.apexlang.APEXLangCompiler;
import oracle.apexlang.metametadata.ComponentType;
import oracle.apexlang.metametadata.Group;
import oracle.apexlang.metametadata.LOV;
import oracle.apexlang.metametadata.Metametadata;
import oracle.apexlang.metametadata.Property;
import oracle.apexlang.metametadata.PropertyType;

/**
 * One instance serves one request: the file, offset and context are fixed at construction, and
 * getSuggestions may be called on it.
 */
public class APEXLangSuggestionProvider {
    private APEXLangCompiler compiler;
    private final APEXLangCompilerContext compilerContext;
    private final String filePath;
    private final int offset;
    private final Metametadata metametadata;
    /**
     * Decides whether a component type may appear as a child of a given component;
     * addChildComponentSuggestions offers only the types it accepts.
     */
    private final BiFunction<Component, ComponentType, Boolean> isValidCheck;

    public APEXLangSuggestionProvider(APEXLangCompiler compiler, APEXLangCompilerContext compilerContext,
                                      String fileName, int offset,
                                      BiFunction<Component, ComponentType, Boolean> isValidCheck) {
        this.compiler = compiler;
        this.compilerContext = compilerContext;
        this.filePath = fileName;
        this.offset = offset;
        this.isValidCheck = isValidCheck;
        this.metametadata = compiler.getMetametadata();
    }


    /**
     * Returns null when there is no compilation result or no component of this file encloses the
     * offset, and a possibly empty list otherwise. Ranges are inclusive at both ends, so an offset
     * equal to a range end still counts as inside.
     */
    public List<APEXLangSuggestion> getSuggestions() {
        if (compilerContext.getCompilationResult() != null) {
            Component component = null;
            ComponentGroup group = null;
            // There is no break here, so if several components enclose the offset, the last one in
            // the result list is the one kept.
            for (Component comp : compilerContext.getCompilationResult().getComponentsParameters()) {

                if (comp.getFilename() != null && comp.getFilename().equals(filePath)) {
                    if (comp.getRange().getStart() <= offset && comp.getRange().getEnd() >= offset) {
                        component = comp;
                        for (Map.Entry<String, ComponentParameter> entry : comp.getParameters().entrySet()) {
                            ComponentParameter componentParameter = entry.getValue();
                            // Matches only when the cursor is past the end of the parameter's key
                            // and not past the end of its value, i.e. while a value is being
                            // typed. The parameter's own suggestions are then returned
                            // immediately.
                            if (componentParameter.isInSource() && componentParameter.getKeyRange().getEnd() <= offset &&
                                    componentParameter.getRange().getEnd() >= offset) {
                                return componentParameter.getSuggestions();
                            }
                        }
                        for (ComponentGroup grp : comp.getComponentGroups()) {
                            if (grp.getRange().getStart() <= offset && grp.getRange().getEnd() >= offset) {
                                group = grp;
                                break;
                            }
                        }
                    }
                }
            }
            // Errors are checked only after the component scan, so a parameter under the cursor
            // takes precedence over an error at the same place.
            for (APEXLangSyntaxError syntaxError : compilerContext.getCompilationResult().getErrors()) {
                if (syntaxError.getFilename() != null && syntaxError.getFilename().equals(filePath)) {
                    List<APEXLangSuggestion> suggestions = null;
                    if (syntaxError.getRange().getStart() <= offset && syntaxError.getRange().getEnd() >= offset) {
                        suggestions = syntaxError.getSuggestions();
                    } else if (syntaxError.getErrorType().equals(APEXLangSyntaxError.ErrorType.INVALID_PROPERTY)) {
                        // An invalid property name still gets its suggestions when the cursor sits
                        // up to two characters after it; with an error ending at 40, offsets 40 to
                        // 42 match.
                        if (syntaxError.getRange().getEnd() <= offset && syntaxError.getRange().getEnd() + 2 >= offset) {
                            suggestions = syntaxError.getSuggestions();
                        }
                    }
                    if (suggestions != null) {
                        return suggestions;
                    }

                    // Any MISSING_PROPERTY_VALUE error in this file that did not supply
                    // suggestions ends the search with an empty list, wherever in the file it
                    // lies.
                    if (syntaxError.getErrorType() == APEXLangSyntaxError.ErrorType.MISSING_PROPERTY_VALUE) {
                        return List.of();
                    }
                }
            }

            if (component != null) {
                List<APEXLangSuggestion> suggestions = new ArrayList<>();
                // Suggestions are gathered for every related component, not only the one under the
                // cursor, all into one list.
                for (Component relatedComponent : component.getAllRelatedComponents()) {
                    Map<String, ComponentType.ComponentProperty> unsetProperties = new HashMap<>();
                    Set<String> existingGroups = new HashSet<>();

                    if (relatedComponent.getComponentGroups() != null) {
                        existingGroups.addAll(
                                relatedComponent.getComponentGroups().stream().map(g->g.getName()).collect(
                                        Collectors.toUnmodifiableList())
                        );
                    }

                    boolean defaultGroupIncluded = false;
                    // Starts from every property of the component type; those written in the
                    // source are removed below, leaving the unset ones.
                    unsetProperties.putAll(relatedComponent.getComponentType().getProperties());
                    String defaultGroupId = relatedComponent.getComponentType().getDefaultGroupId();
                    // Translates the type's default group id into the group name that properties
                    // carry, so names can be compared directly.
                    String defaultGroupName = (defaultGroupId == null) ? null : metametadata.getGroups().get(defaultGroupId).getName();
                    for (Map.Entry<String, ComponentParameter> entry : relatedComponent.getParameters().entrySet()) {

                        ComponentParameter componentParameter = entry.getValue();
                        String groupName = componentParameter.getProperty().getGroupName();
                        if (componentParameter.isInSource()) {
                            unsetProperties.remove(entry.getKey());
                            // The default group counts as present only when one of its properties
                            // is written explicitly, not through an implicit group or as the
                            // external identifier.
                            if (groupName != null && !componentParameter.isImplicitGroup() && !componentParameter.isExternalIdentifier()) {
                                if (groupName.equals(defaultGroupName)) {
                                    defaultGroupIncluded = true;
                                }
                            }
                        }
                    }

                    // With the cursor outside any group, the order of suggestions is:
                    // default-group properties (only if that group is not yet used), properties of
                    // groups not yet present, properties of groups already present, names of
                    // unused groups, then child components.
                    if (group == null) {
                        if (!defaultGroupIncluded) {
                            addProperties(suggestions, unsetProperties,
                                    cp -> cp.getGroupName() != null && cp.getGroupName().equals(defaultGroupName), false,
                                    APEXLangSuggestion.SuggestionType.PROPERTY_IN_CURRENT_GROUP, relatedComponent);
                        }

                        // These two lists carry the group prefix, because the property has to be
                        // written with its group name from the component level.
                        addProperties(suggestions, unsetProperties, cp -> !existingGroups.contains(cp.getGroupName()),
                                true, APEXLangSuggestion.SuggestionType.PROPERTY_IN_NEW_GROUP, relatedComponent);

                        addProperties(suggestions, unsetProperties, cp -> existingGroups.contains(cp.getGroupName()), true,
                                APEXLangSuggestion.SuggestionType.PROPERTY_IN_EXISTING_GROUP, relatedComponent);

                        // Group names of unset properties, without null, the default group and
                        // groups already present, listed once each.
                        List<String> unusedGroupName = unsetProperties.values().stream().map(p->p.getGroupName()).filter(
                                name->(name!=null && !name.equals(defaultGroupName) && !existingGroups.contains(name))).distinct().toList();
                        suggestions.addAll(APEXLangSuggestion.fromStrings(unusedGroupName, APEXLangSuggestion.SuggestionType.GROUP));
                        addChildComponentSuggestions(suggestions, relatedComponent);
                    } else {
                        String groupName = group.getName();
                        // Inside a group only that group's unset properties are offered, without
                        // the group prefix.
                        addProperties(suggestions, unsetProperties, cp -> groupName.equals(cp.getGroupName()), false,
                                APEXLangSuggestion.SuggestionType.PROPERTY_IN_CURRENT_GROUP, relatedComponent);
                    }

                }
                return suggestions;
            }
        }
        return null;
    }

    /**
     * Adds one suggestion per unset property that passes the filter. A filter returning null
     * counts as false because only Boolean.TRUE is accepted.
     */
    private void addProperties(List<APEXLangSuggestion> suggestions,
                               Map<String, ComponentType.ComponentProperty> unsetProperties,
                               Function<ComponentType.ComponentProperty, Boolean> filter, boolean addGroupName,
                               APEXLangSuggestion.SuggestionType type, Component component) {
        for (Map.Entry<String, ComponentType.ComponentProperty> entry : unsetProperties.entrySet()) {
            String key = entry.getKey();
            ComponentType.ComponentProperty componentProperty = entry.getValue();
            if (Boolean.TRUE.equals(filter.apply(componentProperty))) {
                addProperty(suggestions, key, addGroupName, type, component);
            }
        }
    }

    /**
     * Builds one property suggestion from the metametadata entry for propertyId and attaches its
     * candidate values as children. The value is "G.N" for a property N in group G when
     * addGroupName is set, otherwise just "N".
     */
    private void addProperty(List<APEXLangSuggestion> suggestions, String propertyId, boolean addGroupName,
                             APEXLangSuggestion.SuggestionType type, Component component) {
        Property property = metametadata.getProperties().get(propertyId);
        String value = addGroupName ? property.getGroupName() + "." + property.getName() : property.getName();
        LOV lov = property.getLov();
        PropertyType propertyType = metametadata.getPropertyTypes().get(property.getType());
        Map<String, String> helpTextMap = null;
        // Finds the metametadata key whose value is this very Property object (identity, not
        // equals), then reads the help text from the component type's own entry for that key.
        String propId = metametadata.getProperties().entrySet().stream()
                .filter(e -> e.getValue() == property)
                .map(e -> e.getKey())
                .findFirst()
                .orElse(null);
        if (propId != null) {
            ComponentType.ComponentProperty componentProp = component.getComponentType()
                    .getProperties().get(propId);
            if (componentProp != null) {
                helpTextMap = componentProp.getHelpText();
            }
        }
        APEXLangSuggestion suggestion = new APEXLangSuggestion(
                type, value, property.getLabel(), helpTextMap, property);

        if (lov != null) {
            // Static lists offer only values that are neither deprecated nor internal, sorted by
            // value text.
            if (lov.getType() == LOV.LOVType.STATIC) {
                List<APEXLangSuggestion> lovSuggestions = new ArrayList<>();
                (lov.getValues().stream()
                        .filter(lovv -> !lovv.isDeprecated() && !lovv.isInternal())).forEach(l ->
                        lovSuggestions.add(new APEXLangSuggestion(APEXLangSuggestion.SuggestionType.VALUE, l.getName(),
                                l.getD(), l.getHelpText(), property)));
                lovSuggestions.sort(Comparator.comparing(APEXLangSuggestion::getValue));
                suggestion.getChildren().addAll(lovSuggestions);
            } else if (lov.getType() == LOV.LOVType.PLUGINS) {
                // A set, so a plugin name registered under more than one of the component's plugin
                // types is offered once.
                Set<String> pluginNames = new HashSet<>();
                String[] pluginTypes = component.getComponentType().getPlugin().getTypes();
                if (pluginTypes != null) {
                    for (String pt : pluginTypes) {
                        Map<String, Component> pluginsFound = compiler.getPluginsLoader().getPluginTypesMap().get(pt);
                        if (pluginsFound != null) {
                            pluginNames.addAll(pluginsFound.keySet());
                        }
                    }
                }
                if (!pluginNames.isEmpty()) {
                    suggestion.getChildren().addAll(APEXLangSuggestion.fromStrings(pluginNames,
                            APEXLangSuggestion.SuggestionType.VALUE));
                }
            } else if (lov.getType() == LOV.LOVType.COMPONENT) {
                // Reference lists come from the compiler, which resolves what components this
                // property can point to in the current context.
                List<String> refs = compiler.getAvailableReferences(propertyId, component, compilerContext);
                suggestion.getChildren().addAll(APEXLangSuggestion.fromStrings(refs, APEXLangSuggestion.SuggestionType.VALUE));
            }
        } else if ("boolean".equals(propertyType.getDataType())) {
            suggestion.getChildren().addAll((APEXLangSuggestion.fromStrings(List.of("false","true"),
                    APEXLangSuggestion.SuggestionType.VALUE)));
        }
        suggestions.add(suggestion);
    }

    /**
     * For each child type allowed under parentComponent, adds a COMPONENT suggestion whose
     * children are the properties that a new empty component of that type would still need. These
     * properties are found by compiling a modified copy of the sources.
     */
    private void addChildComponentSuggestions(List<APEXLangSuggestion> suggestions, Component parentComponent) {
        // A random quoted name makes the placeholder component unlikely to collide with a name
        // already in the file.
        String uniqueId = "\"CHILD$"+Math.random()+"\"";
        Map<String, APEXAppFile> fileMap = new HashMap<>();
        // Only the map is copied; its APEXAppFile objects are shared with the context, so the
        // content change below affects the context's file until the finally block restores it.
        fileMap.putAll(compilerContext.getFileMap());
        APEXAppFile originalSource = fileMap.get(filePath);
        // Taken through String.valueOf, so the saved content is the file object's string form, and
        // that is what gets restored afterwards.
        String originalContent = String.valueOf(originalSource);
        try {
            for (Map.Entry<String, ComponentType> entry : metametadata.getComponentTypes().entrySet()) {
                ComponentType testComponentType = entry.getValue();

                String componentTypeId = entry.getKey();
                if (isValidCheck.apply(parentComponent, testComponentType)) {
                    String componentName = testComponentType.getName().getSingular();
                    APEXLangSuggestion compSuggestion = new APEXLangSuggestion(
                            APEXLangSuggestion.SuggestionType.COMPONENT, componentName);

                    // Insert a placeholder child component and compile to find its missing required properties
                    StringBuilder insertion = new StringBuilder();

                    insertion.append("\n    ").append(componentName).append(" ")
                            .append(uniqueId).append(" (\n    )\n");
                    StringBuilder newSource = new StringBuilder();
                    newSource.append(originalContent);

                    // The placeholder goes in at the cursor offset, which therefore must lie
                    // within the content; an offset beyond its length makes StringBuilder.insert
                    // throw.
                    newSource.insert(offset, insertion.toString());
                    originalSource.setContentString(newSource.toString());

                    APEXLangCompilationResult result = compiler.compile(fileMap);
                    APEXLangSyntaxError[] errors = result.getErrors();

                    if (errors != null && errors.length > 0) {
                        // A stand-alone component of the tested type under the same parent, used
                        // only so addProperty can look up help text, plugins and references for
                        // the new type.
                        Component component = new Component(componentTypeId,
                                testComponentType, parentComponent.getExternalIdentifier(), parentComponent,
                                null, null);
                        // Keeps only missing-required-property errors whose range lies inside the
                        // inserted text, so errors from the rest of the sources are ignored.
                        List<PropertyPropertyId> missing =
                                Arrays.stream(errors).filter(e -> e.getRange().getStart() >= offset &&
                                        e.getRange().getEnd() <= offset + insertion.length() &&
                                        e instanceof APEXLangMissingRequiredPropertyError).
                                        map(e ->
                                        new PropertyPropertyId(
                                                ((APEXLangMissingRequiredPropertyError)e).getMissingProperty(),
                                                ((APEXLangMissingRequiredPropertyError)e).getMissingPropertyId())
                                )
                                        .toList();
                        if (missing.size() > 0) {
                            // Each distinct group of the missing properties gets one pass below,
                            // null included.
                            Set<String> groupNames = missing.stream().map(p->p.getProperty().getGroupName()).collect(Collectors.toSet());
                            String defaultGroupId = testComponentType.getDefaultGroupId();
                            String defaultGroupName = (defaultGroupId == null) ? null : metametadata.getGroups().get(defaultGroupId).getName();
                            for (String groupName: groupNames) {
                                APEXLangSuggestion parent;
                                // Properties of the default group, or of none, sit directly under
                                // the component suggestion; every other group gets its own GROUP
                                // node between them.
                                if (groupName == null || groupName.equals(defaultGroupName)) {
                                    parent = compSuggestion;
                                } else {
                                    parent = new APEXLangSuggestion(APEXLangSuggestion.SuggestionType.GROUP, groupName);
                                    compSuggestion.getChildren().add(parent);
                                }
                                List<APEXLangSuggestion> childSuggestions = parent.getChildren();
                                // Objects.equals lets the null group match properties that have no
                                // group.
                                missing.stream().filter(p->Objects.equals(groupName, p.getProperty().getGroupName())).forEach(p->
                                addProperty(childSuggestions, p.getPropertyId(),
                                        false, APEXLangSuggestion.SuggestionType.PROPERTY_IN_CURRENT_GROUP, component)
                            );
                            }
                        }
                    }

                    // The component is suggested even when compilation reports no missing required
                    // properties; it then simply has no children.
                    suggestions.add(compSuggestion);
                }
            }
        } finally {
            // Runs even when compilation throws, so the shared file always gets its original
            // content back.
            if (originalSource != null) {
                originalSource.setContentString(originalContent);
            }
            fileMap.put(filePath, originalSource);
        }
    }

    /**
     * Pairs a missing Property with its metametadata id, because addProperty looks properties up
     * by id.
     */
    @Getter
    public static class PropertyPropertyId {
        private Property property;
        private String propertyId;

        public PropertyPropertyId(Property property, String propertyId) {
            this.property = property;
            this.propertyId = propertyId;
        }
    }
}
