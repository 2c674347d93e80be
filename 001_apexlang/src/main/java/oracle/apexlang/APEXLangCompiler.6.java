package oracle.apexlang;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Logger;
import oracle.apexlang.core.APEXLangCompilerContext;
import oracle.apexlang.core.APEXLangCompilerUtils;
import oracle.apexlang.core.APEXLangDataType;
import oracle.apexlang.core.APEXLangDataTypeFactory;
import oracle.apexlang.core.APEXLangException;
import oracle.apexlang.core.APEXLangSuggestion;
import oracle.apexlang.core.APEXLangSyntaxError;
import oracle.apexlang.core.Component;
import oracle.apexlang.core.ComponentParameter;
import oracle.apexlang.core.ComponentPlugin;
import oracle.apexlang.core.Location;
import oracle.apexlang.core.Position;
import oracle.apexlang.core.ScopeChecker;
import oracle.apexlang.metametadata.ComponentType;
import oracle.apexlang.metametadata.Metametadata;
import oracle.apexlang.metametadata.Property;
import oracle.apexlang.metametadata.PropertyType;

/**
 * Fills in default parameter values and resolves the reference targets that a component parameter
 * may point at, using the metametadata and any central theme contexts.
 */
public class APEXLangCompiler {


    private static final Logger LOGGER = Logger.getLogger(APEXLangCompiler.class.getName());

    private Metametadata metametadata;

    private Map<String, APEXLangCompilerContext> centralThemes;

    /**
     * Get available reference locations.
     *
     * @param component           the component
     * @param appCtx              the app ctx
     * @param lovScope            the lov scope
     * @param lovScopeID          the lov scope component type id
     * @param comPropFilter       the component type id of the referenced components
     * @param dependingOnParentId the depending on rule the referenced components are filtered with
     * @return the available reference locations
     */
    Map<String, Location> getAvailableReferenceLocations(Component component, APEXLangCompilerContext appCtx,
                                                                ComponentType.LOVScope lovScope, String lovScopeID, String comPropFilter,
                                                                ComponentType.DependingOn dependingOnParentId) {
        // Keys are "@name" for references in scope and "@/name" for global or central theme
        // references. Later entries with the same key overwrite earlier ones.
        Map<String, Location> ret = new HashMap<>();
        String componentType = component.getTypeId();
        ScopeChecker scopeChecker = new ScopeChecker(component, appCtx, lovScope, lovScopeID, metametadata);
        for (Map.Entry<String, Map<String, Map<String, Set<ComponentParameter>>>> filenameMapEntry : appCtx
                .getReferencablesMap().entrySet()) {
            Map<String, Map<String, Set<ComponentParameter>>> componentTypeMap = filenameMapEntry.getValue();
            Map<String, Set<ComponentParameter>> referencables = componentTypeMap.get(comPropFilter);
            if (referencables != null) {
                for (Map.Entry<String, Set<ComponentParameter>> externalReferenceComponentParameterEntry : referencables
                        .entrySet()) {
                    for (ComponentParameter cp : externalReferenceComponentParameterEntry.getValue()) {
                        // Check on dependsOnRule
                        Component referencedComponent = cp.getComponent();
                        if (dependingOnParentId != null) {
                            boolean isVisible = APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(component,
                                    dependingOnParentId, metametadata, referencedComponent);
                            if (!isVisible) {
                                continue;
                            }
                        }
                        if (scopeChecker.apply(cp)) {
                            Position pos = new Position(cp.getLine(), cp.getColumn());
                            // Only components that pass the scope checker get the plain "@name"
                            // form.
                            ret.put(String.format("@%s",
                                            externalReferenceComponentParameterEntry.getKey()),
                                    new Location(filenameMapEntry.getKey(), pos, referencedComponent));
                        } else if (ComponentType.LOVScope.PAGE_AND_GLOBAL.equals(lovScope)
                                && APEXLangCompilerUtils.onGlobalPage(appCtx, cp, metametadata)) {
                            Position pos = new Position(cp.getLine(), cp.getColumn());
                            // An out-of-scope component is still offered under "@/name" when the
                            // scope is PAGE_AND_GLOBAL and the component lies on the global page.
                            ret.put(String.format("@/%s",
                                            externalReferenceComponentParameterEntry.getKey()),
                                    new Location(filenameMapEntry.getKey(), pos, referencedComponent));
                        }
                    }
                }
            }
        }

        // Stays empty unless a central theme context is found, so the loop below adds nothing in
        // that case.
        Map<String, Map<String, Map<String, Set<ComponentParameter>>>> additionalReferencablesMap = Collections.emptyMap();
        Function<ComponentParameter, Boolean> additionalScopeChecker = null;
        String themeComponentTypeId = metametadata.getMapping().getTheme().getSubscribedFrom().getComponentTypeId();
        String globalTemplateOptionsComponentTypeId = metametadata.getMapping().getTheme().getGlobalTemplateOption().getComponentTypeId();
        Component themeAncestor = APEXLangCompilerUtils.findAncestorComponent(component, themeComponentTypeId);
        // The component sits under a theme subscription, so that theme's referenced application
        // decides which central theme context is used.
        if (themeAncestor != null && themeComponentTypeId.equals(themeAncestor.getTypeId())) {
            APEXLangCompilerUtils.ThemeDefinition td = APEXLangCompilerUtils.getThemeDefinition(metametadata.getMapping().getTheme().getSubscribedFrom(), themeAncestor);
            // No extra references are added when there is no theme definition or its referenced
            // application id has no entry in centralThemes.
            if (td != null && centralThemes.containsKey(td.getRefAppId())) {
                additionalReferencablesMap = centralThemes.get(td.getRefAppId()).getReferencablesMap();
                additionalScopeChecker = x -> true;
            }

        } else if (ComponentType.LOVScope.THEME.equals(lovScope) || ComponentType.LOVScope.PAGE_AND_GLOBAL.equals(lovScope) || componentType.equals(globalTemplateOptionsComponentTypeId)) {
            // Get the first defined theme reference if it exists
            themeDetection:
            {
                // Uses the first subscribed theme found in the map's iteration order whose
                // referenced application has a central context. The labelled break stops the
                // search there.
                for (Map.Entry<String, Map<String, Map<String, Set<ComponentParameter>>>> entry : appCtx.getReferencablesMap().entrySet()) {
                    Map<String, Map<String, Set<ComponentParameter>>> componentTypeMap = entry.getValue();
                    String sf = metametadata.getMapping().getTheme().getSubscribedFrom().getComponentTypeId();
                    Map<String, Set<ComponentParameter>> referencables = componentTypeMap.get(sf);
                    if (referencables == null) continue;
                    for (Map.Entry<String, Set<ComponentParameter>> entry2 : referencables.entrySet()) {
                        for (ComponentParameter cp : entry2.getValue()) {
                            APEXLangCompilerUtils.ThemeDefinition td = APEXLangCompilerUtils.getThemeDefinition(metametadata.getMapping().getTheme().getSubscribedFrom(), cp.getComponent());
                            if (td != null && centralThemes.containsKey(td.getRefAppId())) {
                                additionalReferencablesMap = centralThemes.get(td.getRefAppId()).getReferencablesMap();
                                additionalScopeChecker = x -> true;
                                break themeDetection;
                            }
                        }
                    }
                }
                // In these branches a checker is set but the extra map stays empty, so no extra
                // references result from them.
                if (additionalScopeChecker == null) {
                    if (ComponentType.LOVScope.THEME.equals(lovScope)) {
                        additionalScopeChecker = x -> true;
                    } else if (ComponentType.LOVScope.PAGE_AND_GLOBAL.equals(lovScope)) {
                        additionalScopeChecker = x -> true;
                    } else if (componentType.equals("2040")) {
                        additionalScopeChecker = x -> true;
                    }
                }
            }
        }
        // The extra map and its checker are always assigned together, so the checker is non-null
        // whenever this loop has entries.
        for (Map.Entry<String, Map<String, Map<String, Set<ComponentParameter>>>> entry : additionalReferencablesMap.entrySet()) {
            Map<String, Set<ComponentParameter>> referencables = entry.getValue().get(comPropFilter);
            if (referencables != null) {
                for (Map.Entry<String, Set<ComponentParameter>> entry2 : referencables.entrySet()) {
                    for (ComponentParameter cp : entry2.getValue()) {
                        // TODO check real theme "is in scope"
                        if (additionalScopeChecker.apply(cp)) {

                            // Central theme references carry no file name and a zero position.
                            // They can replace a local "@/" entry that has the same key.
                            ret.put(String.format("@/%s",
                                            entry2.getKey()),
                                    new Location("", new Position(0,0), cp.getComponent()));
                        }
                    }
                }
            }
        }

        return ret;
    }


    /**
     * Removes parameters whose depending-on rule makes them invisible for their component.
     */
    void checkPropertyVisibleComponentParameters(List<Component> componentsParameters) {
        Set<String> componentPropertyToBeDeleted = new HashSet<>();
        for (Component currentComponent : componentsParameters) {
            for (Map.Entry<String, ComponentParameter> currentParameter :
                    currentComponent.getParameters().entrySet()) {
                // Every parameter key must be a property of its component type; otherwise this
                // lookup fails.
                ComponentType.ComponentProperty componentProperty = metametadata.getComponentTypes().get(currentComponent.getTypeId())
                        .getProperties().get(currentParameter.getKey());
                boolean propertyVisible = APEXLangCompilerUtils
                        .isParameterVisibleAccordingDependOnRule(currentComponent,
                                componentProperty.getDependingOn(),
                                metametadata);
                if (!propertyVisible) {
                    componentPropertyToBeDeleted.add(currentParameter.getKey());
                }
            }
            for (String deletedPropertyKey : componentPropertyToBeDeleted) {
                currentComponent.getParameters().remove(deletedPropertyKey);
            }
        }
    }


    /**
     * A thrown APEXLangException stops the pass for all remaining components. It is reported as
     * one error with no source position.
     */
    void addDefaultValues(List<Component> componentParameters, List<APEXLangSyntaxError> errors) {
        try {
            for (Component currentComponent : componentParameters) {
                Set<String> componentPropertyIds = metametadata.getComponentTypes().get(currentComponent.getTypeId())
                        .getProperties().keySet();
                // In case if a component has api parameter and it's required - we set default value;
                for (String componentPropertyId : componentPropertyIds) {
                    addDefaultValueForRequiredApiParameter(currentComponent, componentPropertyId);
                    addDefaultValueRecursiveForDependsOn(currentComponent, componentPropertyId, false, currentComponent.getTypeId());
                    addDefaultValuesForPlugin(currentComponent);
                }
                // Defaults reach related components only two levels below each listed component.
                for (Component oneToOneComponent : currentComponent.getRelatedComponentsFound()) {
                    addDefaultValuesForPlugin(oneToOneComponent);
                    componentPropertyIds = metametadata
                            .getComponentTypes()
                            .get(oneToOneComponent.getTypeId())
                            .getProperties()
                            .keySet();
                    for (String componentPropertyId : componentPropertyIds) {
                        addDefaultValueRecursiveForDependsOn(oneToOneComponent, componentPropertyId, false, oneToOneComponent.getTypeId());
                    }
                    for (Component oneToOneToOneComponent : oneToOneComponent.getRelatedComponentsFound()) {
                        addDefaultValuesForPlugin(oneToOneToOneComponent);
                        ComponentType oneToOneToOneComponentType = metametadata
                                .getComponentTypes()
                                .get(oneToOneToOneComponent.getTypeId());
                        componentPropertyIds = oneToOneToOneComponentType
                                .getProperties()
                                .keySet();
                        for (String componentPropertyId : componentPropertyIds) {
                            addDefaultValueRecursiveForDependsOn(oneToOneToOneComponent, componentPropertyId, false, oneToOneToOneComponent.getTypeId());
                        }
                    }
                }
            }

        } catch (APEXLangException e) {
            errors.add(
                    new APEXLangSyntaxError(
                            0,
                            0,
                            "Failed to add default values: " + e.getMessage(),
                            0,
                            "",
                            0,
                            0,
                            "",
                            APEXLangSyntaxError.ErrorType.ADDING_DEFAULTS_ERROR, null));
        }
    }

    /**
     * Add default value recursive depending on conditions.
     *
     * @param component   the component
     * @param dependingOn the depending on
     */
    void addDefaultValueRecursiveDependingOnConditions(Component component, ComponentType.DependingOn dependingOn) {
        // Nested condition groups are walked until leaf conditions are reached. Each leaf gets its
        // own default.
        if (dependingOn == null) return;
        if (dependingOn.getConditions() != null) {
            for (ComponentType.DependingOn dependingOnConditions : dependingOn.getConditions()) {
                addDefaultValueRecursiveDependingOnConditions(component, dependingOnConditions);
            }
        } else {
            addDefaultValueRecursiveForDependsOn(component, dependingOn.getPropertyId(), false, dependingOn.getComponentTypeId());
        }
    }

    /**
     * Add default value recursive for depends on.
     *
     * @param component           the component
     * @param parameterId         the parameter id
     * @param customAttribute     the custom attribute
     * @param dependingOnParentId the component type id of the ancestor the parameter belongs to
     */
    void addDefaultValueRecursiveForDependsOn(Component component, String parameterId, boolean customAttribute, String dependingOnParentId) {
        // Adds a default for one parameter and first for the parameters its depending-on rule
        // needs, so that visibility can be judged on filled values.
        Component currComponent = component;
        ComponentParameter parameter = currComponent.getParameters().get(parameterId);
        // An existing parameter is never overwritten.
        if (parameter != null) return;

        // Nearest ancestor of the given type that still has a raw component
        Component componentCursor = APEXLangCompilerUtils.findAncestorComponent(component, dependingOnParentId);
        // Walks up to the nearest ancestor that still has a raw component, since pending
        // parameters can only be looked up there.
        while (componentCursor != null && componentCursor.getRawComponent() == null) {
            componentCursor = componentCursor.getParent();
        }

        ComponentType.ComponentProperty componentProperty = null;
        Property property = null;
        if (customAttribute) {
            for (ComponentPlugin.CustomAttribute customAttributeLocal : currComponent.getComponentPlugin().getCustomAttributes(currComponent)) {
                if (customAttributeLocal.getStaticId().equals(parameterId)) {
                    componentProperty = customAttributeLocal.getComponentProperty();
                    property = customAttributeLocal.getProperty();
                    break;
                }
            }
        } else {
            componentProperty = component.getComponentType().getProperties().get(parameterId);
            property = metametadata.getProperties().get(parameterId);
        }
        // Nothing to add while the parameter is still pending on the raw component
        if (componentProperty != null && componentCursor != null && componentCursor.getRawComponent() != null) {
            if (componentCursor.getRawComponent().findPendingParameter(componentProperty.getGroupName(),
                    componentProperty.getPropertyName()) != null) {
                return;
            } else if (componentProperty.getGroupId() != null
                    && componentProperty.getGroupId().equals(componentCursor.getComponentType().getDefaultGroupId())
                    && componentCursor.getRawComponent().findPendingParameter(null,
                    componentProperty.getPropertyName()) != null) {
                return;
            }
        }

        ComponentType componentType = null;
        String currentComponentTypeId = componentType == null ? currComponent.getTypeId() : dependingOnParentId;
        if (!currComponent.getTypeId().equals(currentComponentTypeId)) {
            ancestorLookup:
            {
                Component componentCursorInternal = currComponent;
                while (true) {
                    if (componentCursorInternal.getParent() == null) {
                        break ancestorLookup;
                    }
                    componentCursorInternal = componentCursorInternal.getParent();
                    if (componentCursorInternal.getTypeId().equals(currentComponentTypeId)) {
                        componentType = metametadata.getComponentTypes().get(componentCursorInternal.getTypeId());
                        currComponent = componentCursorInternal;
                        break;
                    }
                }
            }
        } else {
            componentType = metametadata.getComponentTypes().get(currentComponentTypeId);
        }
        // The parameter may already exist on the ancestor chosen above.
        parameter = currComponent.getParameters().get(parameterId);
        if (parameter != null) return;
        if (componentType == null) return;
        if (property == null) return;
        PropertyType propertyType = metametadata.getPropertyTypes().get(property.getType());
        if (componentProperty == null) return;
        // A property with deprecated values is made optional. This changes the shared metametadata
        // object for all later calls.
        if (property.getDeprecatedValues() != null && property.getDeprecatedValues().length > 0) {
            componentProperty.setIsRequired(false);
        }
        boolean isRequired = component.isPropertyRequired(parameterId, customAttribute, metametadata);
        // Only required properties that declare a default get one.
        if (isRequired && componentProperty.getDefaultValue() != null) {
            // Defaults are deferred while a property this one depends on is still pending.
            if (APEXLangCompilerUtils.hasPendingRawParameters(componentCursor,
                    componentProperty.getDependingOn(),
                    metametadata)
            ) {
                return;
            }
            // Dependencies get their defaults first, so the visibility check below sees them.
            if (componentProperty.getDependingOn() != null) {
                for (ComponentType.DependingOn dependingOn : componentProperty.getDependingOn().getConditions()) {
                    if (dependingOn.getPropertyId() != null) {
                        addDefaultValueRecursiveForDependsOn(currComponent, dependingOn.getPropertyId(), customAttribute,
                                dependingOn.getComponentTypeId());
                    } else if (dependingOn.getPluginAttributeStaticId() != null) {
                        addDefaultValueRecursiveForDependsOn(currComponent,
                                dependingOn.getPluginAttributeStaticId(), customAttribute,
                                dependingOn.getComponentTypeId());
                    } else {
                        addDefaultValueRecursiveDependingOnConditions(currComponent, dependingOn);
                    }
                }
            }
            // A default is added only when the depending-on rule shows the property.
            boolean isVisible = APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(currComponent,
                    componentProperty.getDependingOn(), metametadata);
            if (isVisible) {
                String yesValue = property.getYesValue();
                // Empty or missing yes/no values fall back to the property type's defaults.
                if (yesValue == null || yesValue.equals("")) yesValue = propertyType.getDefaultYesValue();
                String noValue = property.getNoValue();
                if (noValue == null || noValue.equals("")) noValue = propertyType.getDefaultNoValue();
                try {
                    List<APEXLangSuggestion> suggestions = null;
                    ComponentType.ApiParameter apiParameter = componentProperty.getApiParameter();
                    // in case of boolean - yesValue (*1) or noValue (*0) is default one
                    String dataType = apiParameter == null ? null : apiParameter.getDataType();
                    String value = componentProperty.getDefaultValue();
                    if ("boolean".equals(propertyType.getDataType())) {
                        // A boolean default becomes "true" only when it equals the yes value. For
                        // example, with a yes value of "Y", a default of "Y" gives "true" and any
                        // other value gives "false".
                        value = componentProperty.getDefaultValue().equals(yesValue) ? "true" : "false";
                        suggestions = APEXLangSuggestion.fromStrings(List.of("true", "false"), APEXLangSuggestion.SuggestionType.VALUE);
                    }
                    // A colon-separated default becomes a multi-value. For example, "A:B" turns
                    // into "A\nB" and the multi-value flag is set.
                    String[] values = value.split(":");
                    if (values.length>1) {
                        value = String.join("\n", values);
                    }
                    // The generated parameter takes the component's own range and position,
                    // because it has no source text.
                    currComponent.addParameter(parameterId, new ComponentParameter(currComponent,
                            APEXLangDataTypeFactory.createDataType(value,
                                    propertyType.getDataType(), yesValue, noValue, dataType, values.length > 1,":"),
                            currComponent.getRange().getStart(), currComponent.getRange().getEnd(),
                            currComponent.getRange().getStart(), currComponent.getRange().getEnd(),
                            currComponent.getLine(), currComponent.getColumn(), false, true, property, customAttribute, false, componentProperty,
                            suggestions
                            ));
                } catch (Exception x) {
                    // Creation failures are only logged, so this pass reports no error for them.
                    LOGGER.warning("Something wrong with metametadata: " + x);
                }
            }
        }
    }

    /**
     * Add default value for required api parameter.
     *
     * @param component           current component
     * @param componentPropertyId component property id
     */
    void addDefaultValueForRequiredApiParameter(Component component, String componentPropertyId) throws APEXLangException {
        // An explicitly given parameter always wins over the default.
        if (component.getParameters().containsKey(componentPropertyId)) return;
        ComponentType.ComponentProperty mmdComponentProp =
                metametadata.getComponentTypes().get(component.getTypeId())
                        .getProperties().get(componentPropertyId);
        ComponentType.ApiParameter mmdApiParameter = mmdComponentProp.getApiParameter();
        if (mmdApiParameter != null) {
            Boolean isApiParameterRequired = mmdApiParameter.getIsRequired();
            if (isApiParameterRequired != null && isApiParameterRequired
                    && component.getParameters().get(componentPropertyId) == null) {
                try {
                    Property mmdProperty = metametadata.getProperties().get(componentPropertyId);
                    PropertyType mmdPropertyType = metametadata.getPropertyTypes().get(mmdProperty.getType());
                    // An API parameter with no data type is treated as "string".
                    String dataType = mmdApiParameter.getDataType() == null ? "string" : mmdApiParameter.getDataType();
                    APEXLangDataType data =
                            APEXLangDataTypeFactory.createDataType(mmdComponentProp.getDefaultValue(),
                                    mmdPropertyType.getDataType(), mmdProperty.getYesValue(), mmdProperty.getNoValue(), dataType,
                                    false,
                                    mmdProperty.getMultiValueDelimiter());
                    // The default has no source text, so every position is zero.
                    ComponentParameter newParam = new ComponentParameter(
                            component, data, 0, 0, 0, 0, 0, 0,
                            false, false, mmdProperty, false, false, mmdComponentProp, null);
                    component.addParameter(componentPropertyId, newParam);
                } catch (APEXLangException e) {
                    // The message is rewrapped so that addDefaultValues can report it as an
                    // adding-defaults error.
                    throw new APEXLangException("Failed to create data type for adding default value for required api parameter: "
                            + e.getMessage());
                }
            }
        }
    }
}
