package oracle.apexlang;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import oracle.apexlang.core.APEXLangCompilerContext;
import oracle.apexlang.core.APEXLangCompilerUtils;
import oracle.apexlang.core.APEXLangDataType;
import oracle.apexlang.core.APEXLangDataTypeFactory;
import oracle.apexlang.core.APEXLangException;
import oracle.apexlang.core.APEXLangSyntaxError;
import oracle.apexlang.core.APEXLangWarning;
import oracle.apexlang.core.Component;
import oracle.apexlang.core.ComponentParameter;
import oracle.apexlang.core.ComponentPlugin;
import oracle.apexlang.core.ComponentRelation;
import oracle.apexlang.core.RawComponent;
import oracle.apexlang.core.RawParameter;
import oracle.apexlang.metametadata.ComponentType;
import oracle.apexlang.metametadata.Metametadata;
import oracle.apexlang.metametadata.Property;
import oracle.apexlang.metametadata.PropertyType;

public class APEXLangCompiler {
    private static final Logger LOGGER = Logger.getLogger(APEXLangCompiler.class.getName());

    private Metametadata metametadata;
    private Map<String, Map<String, ComponentRelation>> componentTypeOneToOneRelationship;

        /**
         * Adds plugin custom attributes that are required, absent and have a default value, only
         * when their depends-on rule is visible and nothing they depend on is still pending raw
         * input. Metadata errors are logged and swallowed, so a bad attribute leaves the component
         * without defaults rather than failing compilation.
         */
        private void addDefaultValuesForPlugin(Component parsedComponent) {
            try {
                ComponentPlugin plugin = parsedComponent.getComponentPlugin();
                if (plugin != null) {
                    for (ComponentPlugin.CustomAttribute customAttribute : plugin.getCustomAttributes(parsedComponent)) {
                        String propertyId = customAttribute.getStaticId();
                        ComponentParameter parameterCustomAttribute = parsedComponent.getParameters().get(propertyId);
                        boolean isRequired = parsedComponent.isPropertyRequired(propertyId, true, metametadata);
                        // An explicitly written parameter always wins; defaults fill only missing,
                        // required attributes.
                        if (parameterCustomAttribute == null && isRequired && customAttribute.getComponentProperty().getDefaultValue() != null) {
                            if (customAttribute.getComponentProperty().getDependingOn() != null) {
                                if (customAttribute.getComponentProperty().getDependingOn().getConditions() != null &&
                                        customAttribute.getComponentProperty().getDependingOn().getConditions().length > 0) {
                                    // Only the first condition of the depends-on rule is followed
                                    // when filling defaults for the attribute it depends on.
                                    String customAttributePropertyId = customAttribute.getComponentProperty().getDependingOn().getConditions()[0].getPluginAttributeStaticId();
                                    // The controlling attribute gets its default first so the
                                    // visibility check below sees its value.
                                    addDefaultValueRecursiveForDependsOn(parsedComponent, customAttributePropertyId, true, parsedComponent.getTypeId());
                                }
                            }

                            if (APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(parsedComponent, customAttribute.getComponentProperty().getDependingOn(), metametadata)) {
                                // Skips the default when the source still has an uncompiled value
                                // for this property, so a later pass can add the written value
                                // instead.
                                if (!APEXLangCompilerUtils.pendingRawParameter(parsedComponent, parsedComponent.getTypeId(), null, propertyId, metametadata)) {
                                    if (!APEXLangCompilerUtils.hasPendingRawParameters(parsedComponent, customAttribute.getComponentProperty().getDependingOn(), metametadata)) {
                                        ComponentType.ComponentProperty componentProperty = customAttribute.getComponentProperty();
                                        ComponentType.ApiParameter apiParameter = componentProperty.getApiParameter();
                                        String dataType = apiParameter == null ? null : apiParameter.getDataType();
                                        String value = componentProperty.getDefaultValue();
                                        String yesValue = customAttribute.getProperty().getYesValue();
                                        String noValue = customAttribute.getProperty().getNoValue();
                                        PropertyType propertyType =
                                                (PropertyType) metametadata
                                                        .getPropertyTypes()
                                                        .get(customAttribute.getProperty().getType());
                                        // Falls back to string when the property type is not in
                                        // the metametadata.
                                        String propertyDataType = "string";
                                        if (propertyType != null) {
                                            propertyDataType = propertyType.getDataType();
                                        }
                                        if ("boolean".equals(propertyDataType) && componentProperty.getDefaultValue() != null) {
                                            // Boolean defaults are normalised to "true" or "false"
                                            // by comparing with the property's yes value; any
                                            // other default becomes "false".
                                            value = componentProperty.getDefaultValue().equals(yesValue) ? "true" : "false";
                                        }

                                        // A default parameter takes the component's own range,
                                        // line and column because it has no source text of its
                                        // own.
                                        parsedComponent.addParameter(propertyId,
                                                new ComponentParameter(parsedComponent,
                                                        APEXLangDataTypeFactory.createDataType(
                                                                      value,
                                                                      propertyDataType,
                                                                      yesValue, noValue,
                                                                      dataType,
                                                                      false,
                                                                      ""),
                                                        parsedComponent.getRange().getStart(), parsedComponent.getRange().getEnd(),
                                                        parsedComponent.getRange().getStart(), parsedComponent.getRange().getEnd(),
                                                            parsedComponent.getLine(), parsedComponent.getColumn(),
                                                            false, true, customAttribute.getProperty(), true, false, componentProperty, null
                                                ));
                                    }
                                }
                            }
                        }
                    }
                }

            } catch (APEXLangException x) {
                LOGGER.warning("There is a issue with APEXlang metametadata");
            }
        }

        /**
         * Turns the component's external identifier from the raw source into a parameter stored
         * under the component type's external identifier property. Does nothing when the source
         * has no identifier or the type defines no such property.
         */
        private void addExternalIdentifier(Component parsedComponent, RawComponent rawComponent) throws APEXLangException {
            if (rawComponent.getExternalIdentifierRange() != null) {
                String externalIdentifierPropertyId = parsedComponent.getComponentType().getExternalIdentifierPropertyId();
                if (externalIdentifierPropertyId != null) {
                    Property property =
                            (Property) metametadata
                                    .getProperties()
                                    .get(externalIdentifierPropertyId);
                    PropertyType propertyType =
                            (PropertyType) metametadata
                                    .getPropertyTypes()
                                    .get(property.getType());

                    ComponentType.ComponentProperty componentProperty = parsedComponent.getComponentType().getProperties().get(externalIdentifierPropertyId);
                    ComponentType.ApiParameter apiParameter = componentProperty.getApiParameter();
                    String dataType = apiParameter == null ? null : apiParameter.getDataType();
                    // Falls back to string when the API parameter declares no data type.
                    if(dataType == null)
                        dataType = "string";
                    APEXLangDataType data = APEXLangDataTypeFactory.createDataType(rawComponent.getExternalIdentifierValue(), propertyType.getDataType(), "", "", dataType,false,
                            "");
                    ComponentParameter externalIdentifierParameter = new ComponentParameter(
                            parsedComponent, data,
                            rawComponent.getExternalIdentifierKeyRange().getStart(),
                            rawComponent.getExternalIdentifierKeyRange().getEnd(),
                            rawComponent.getExternalIdentifierValueRange().getStart(),
                            rawComponent.getExternalIdentifierValueRange().getEnd(),
                            rawComponent.getLine(),
                            rawComponent.getColumn(),
                            true,
                            false,
                            property,
                            false,
                            true,
                            componentProperty,
                            null
                    );
                    // Stored straight into the parameter map, replacing any value already held
                    // under that key.
                    parsedComponent.getParameters().put(parsedComponent.getComponentType().getExternalIdentifierPropertyId(), externalIdentifierParameter);
                }
            }
        }

    /**
     * Creates each one-to-one related component whose depends-on rule is satisfied and which has
     * not been created yet. Calling this again after more parameters compile can add relations
     * that were hidden before, and never duplicates an existing one.
     */
    private void addRelatedComponents(Component parsedComponent) {
        if (parsedComponent.getPossibleComponentRelations() != null &&
                parsedComponent.getPossibleComponentRelations().size() > 0) {
            for (Map.Entry<String, ComponentRelation> componentOneToOneEntry :
                    parsedComponent.getPossibleComponentRelations().entrySet()) {
                String componentOneToOneId = componentOneToOneEntry.getKey();
                // Relations already created are skipped, so repeated calls are idempotent for
                // them.
                if (parsedComponent.getRelatedComponentsFoundMap().get(componentOneToOneId) != null) {
                    continue;
                }
                ComponentRelation componentOneToOne = componentOneToOneEntry.getValue();
                boolean match = true;
                if (componentOneToOne.getDependingOn() != null &&
                        componentOneToOne.getDependingOn().getConditions().length > 0) {
                    match &= APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(
                            parsedComponent,
                            componentOneToOne.getDependingOn(),
                            metametadata);
                }
                if (match) {
                    ComponentType componentType = componentOneToOne.getComponentType();
                    Component component = new Component(
                            componentOneToOneId,
                            componentType,
                            componentType.getParent().getComponentTypeId(),
                            parsedComponent,
                            new ArrayList<>(),
                            componentTypeOneToOneRelationship.get(componentOneToOneId)
                    );
                    component.setParent(parsedComponent);
                    // The child gets its own plugin wrapper built from the parent's plugin, only
                    // when both the parent has a plugin and the child type declares one.
                    if(parsedComponent.getComponentPlugin() != null
                       && componentType.getPlugin() != null) {
                        ComponentPlugin parentPlugin = parsedComponent.getComponentPlugin();
                        component.setComponentPlugin(new ComponentPlugin(parentPlugin.getPlugin(),
                                parentPlugin.getAllPluginsTreeGenealogy(), componentType.getPlugin(),
                                parentPlugin.getPluginType(),
                                this.metametadata, parentPlugin.isNativePlugin(), parentPlugin.isCentral()));
                    }

                    // Defaults are filled on the new component immediately so its own depends-on
                    // relations can be evaluated afterwards.
                    addDefaltToCurrentComponent(component);

                    parsedComponent.getRelatedComponentsFoundMap().put(component.getTypeId(), component);
                }
            }
        }
    }


    /**
     * Tries each pending raw parameter once, marking it compiled on success, and returns the ones
     * still pending. With finalPass false, a parameter may stay pending instead of being final.
     */
    private Collection<RawParameter> addParametersFromRawComponent(
            Component parsedComponent,
            RawComponent rawComponent,
            boolean ignoreErrors,
            List<APEXLangWarning> warnings,
            List<APEXLangSyntaxError> errors,
            boolean finalPass,
            APEXLangCompilerContext appCtx
    ) {
        for (RawParameter rawParameter : rawComponent.getPendingRawParameters()) {
            if(addParameterIntoComponent(
                    parsedComponent, rawParameter, warnings, errors,
                    rawComponent.getFilename(),
                    finalPass, ignoreErrors,
                    appCtx)) {
                // Removing a compiled parameter from the pending set is what lets the exhausting
                // loop detect progress.
                rawComponent.rawParameterCompiled(rawParameter);
            }
        }
        return rawComponent.getPendingRawParameters();
    }

    private Collection<RawParameter> addAndExhaustParametersFromRawComponent(
            Component parsedComponent,
            RawComponent rawComponent,
            boolean ignoreErrors,
            List<APEXLangWarning> warnings,
            List<APEXLangSyntaxError> errors,
            APEXLangCompilerContext appCtx
    ) {
        Collection<RawParameter> rawParametersForNextPass = new ArrayList<>();
        // Starts at -1 so the comparison with an empty list differs and the loop body runs at
        // least once.
        int previousRawParametersSize = -1;
        addDefaltToCurrentComponent(parsedComponent);
        addDefaultValuesForPlugin(parsedComponent);
        // The loop runs until a pass leaves the pending count unchanged; the first pass always
        // runs because the count starts at -1 and the list is empty. Each pass can make more
        // parameters compilable, since defaults added after it may satisfy depends-on rules of
        // parameters still pending. Example: sizes 5, 2, 2 stop after the third pass.
        while (rawParametersForNextPass.size() != previousRawParametersSize) {
            previousRawParametersSize = rawParametersForNextPass.size();
            rawParametersForNextPass = addParametersFromRawComponent(
                    parsedComponent, rawComponent, ignoreErrors, warnings, errors, false,
                    appCtx
            );
            // Defaults are re-applied after every pass because newly compiled parameters can make
            // further depending properties visible and required.
            addDefaltToCurrentComponent(parsedComponent);
            addDefaultValuesForPlugin(parsedComponent);
        }
        return rawParametersForNextPass;
    }

    /**
     * Fills defaults on the first and second levels of related components, then runs the
     * exhausting loop once more, so pending parameters that depend on related-component defaults
     * get another chance.
     */
    private Collection<RawParameter> addAndExhaustParametersFromRawComponentAndAddDefaults(
            Component parsedComponent,
            RawComponent rawComponent,
            boolean ignoreErrors,
            List<APEXLangWarning> warnings,
            List<APEXLangSyntaxError> errors,
            APEXLangCompilerContext appCtx
    ) {
        addDefaltToCurrentComponent(parsedComponent);

        for (Component oneToOneComponent : parsedComponent.getRelatedComponentsFound()) {
            ComponentType oneToComponentType = (ComponentType) metametadata
                    .getComponentTypes().get(oneToOneComponent.getTypeId());
            Set<String> componentPropertyIds = oneToComponentType.getProperties().keySet();
            addDefaultValuesForPlugin(oneToOneComponent);
            for (String componentPropertyId : componentPropertyIds) {
                addDefaultValueRecursiveForDependsOn(oneToOneComponent,
                        componentPropertyId, false, oneToOneComponent.getTypeId());
            }
        }
        for (Component oneToOneComponent : parsedComponent.getRelatedComponentsFound()) {
            for (Component oneToOneToOneComponent : oneToOneComponent.getRelatedComponentsFound()) {
                ComponentType oneToOneToOneComponentType = (ComponentType) metametadata
                        .getComponentTypes().get(oneToOneToOneComponent.getTypeId());
                Set<String> componentPropertyIds = oneToOneToOneComponentType.getProperties().keySet();
                addDefaultValuesForPlugin(oneToOneToOneComponent);
                for (String componentPropertyId : componentPropertyIds) {
                    addDefaultValueRecursiveForDependsOn(oneToOneToOneComponent,
                            componentPropertyId, false, oneToOneToOneComponent.getTypeId());
                }
            }
        }

        return addAndExhaustParametersFromRawComponent(
                parsedComponent,
                rawComponent,
                ignoreErrors,
                warnings,
                errors,
                appCtx
        );
    }

        /**
         * Same as addRelatedComponents but one level deeper, creating relations of each
         * already-found related component.
         */
        private void addRelatedToRelatedComponents(Component parsedComponent) {
            for (Component relatedComponent : parsedComponent.getRelatedComponentsFound()) {
                if (relatedComponent.getPossibleComponentRelations() == null) {
                    continue;
                }
                for (Map.Entry<String, ComponentRelation> componentOneToOneEntry :
                        relatedComponent.getPossibleComponentRelations().entrySet()) {
                    String componentOneToOneId = componentOneToOneEntry.getKey();
                    if (relatedComponent.getRelatedComponentsFoundMap().get(componentOneToOneId) != null) {
                        continue;
                    }
                    ComponentRelation componentOneToOne = componentOneToOneEntry.getValue();
                    boolean match = true;
                    if (componentOneToOne.getDependingOn() != null &&
                            componentOneToOne.getDependingOn().getConditions().length > 0) {
                        match &= APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(
                                relatedComponent,
                                componentOneToOne.getDependingOn(),
                                metametadata);
                    }
                    if (match) {
                        ComponentType componentType = componentOneToOne.getComponentType();
                        Component component = new Component(
                                componentOneToOneId,
                                componentType,
                                componentType.getParent().getComponentTypeId(),
                                relatedComponent,
                                new ArrayList<>(),
                                componentTypeOneToOneRelationship.get(componentOneToOneId)
                        );
                        component.setParent(relatedComponent);
                        if(parsedComponent.getComponentPlugin() != null
                           && componentType.getPlugin() != null) {
                            ComponentPlugin parentPlugin = parsedComponent.getComponentPlugin();
                            // This sets the plugin on parsedComponent rather than on the new child
                            // component.
                            parsedComponent.setComponentPlugin(new ComponentPlugin(parentPlugin.getPlugin(),
                                    parentPlugin.getAllPluginsTreeGenealogy(), componentType.getPlugin(),
                                    parentPlugin.getPluginType(),
                                    this.metametadata, parentPlugin.isNativePlugin(), parentPlugin.isCentral()));
                        }
                        relatedComponent.getRelatedComponentsFoundMap().put(component.getTypeId(), component);
                    }
                }
            }
        }

    /**
     * Applies defaults for every property of the component's type, following depends-on chains.
     */
    private void addDefaltToCurrentComponent(
            Component parsedComponent
    ) {
        Set<String> componentPropertyIds = parsedComponent.getComponentType().getProperties().keySet();
        for (String componentPropertyId : componentPropertyIds) {
            addDefaultValueRecursiveForDependsOn(parsedComponent, componentPropertyId,
                    false, parsedComponent.getTypeId());
        }
    }

    /**
     * Compiles the component in stages: its own parameters, then first-level related components,
     * then second-level ones, re-running parameter compilation between stages because each stage
     * can make more properties visible. Related components found are appended to parsedComponents.
     */
    private void addComponentParametersFromRawComponent(
            Component parsedComponent,
            RawComponent rawComponent,
            boolean ignoreErrors,
            List<APEXLangWarning> warnings,
            List<APEXLangSyntaxError> errors,
            List<Component> parsedComponents,
            APEXLangCompilerContext appCtx,
            boolean finalPass
    ) throws APEXLangException {
        // First level:
        Collection<RawParameter> rawParametersToReview = addAndExhaustParametersFromRawComponent(
                parsedComponent, rawComponent, ignoreErrors, warnings, errors,
                appCtx
        );
            // Add and exhaust default parameters
        addDefaltToCurrentComponent(parsedComponent);
        addDefaultValuesForPlugin(parsedComponent);

        // Relations are resolved only after the first exhaustion so depends-on rules see compiled
        // and default values.
        addRelatedComponents(parsedComponent);
        // Second level:
        // Pass #1:
        rawParametersToReview = addAndExhaustParametersFromRawComponent(parsedComponent, rawComponent,
                ignoreErrors, warnings, errors, appCtx);
        // Called again because pass #1 may have satisfied rules of relations hidden earlier.
        addRelatedComponents(parsedComponent);
        for (Component oneToOneComponent : parsedComponent.getRelatedComponentsFound()) {
            // Each first-level related component is collected once per call here.
            parsedComponents.add(oneToOneComponent);
            ComponentType oneToComponentType = (ComponentType) metametadata
                    .getComponentTypes().get(oneToOneComponent.getTypeId());
            Set<String> componentPropertyIds = oneToComponentType.getProperties().keySet();
            addDefaultValuesForPlugin(oneToOneComponent);
            for (String componentPropertyId : componentPropertyIds) {
                addDefaultValueRecursiveForDependsOn(oneToOneComponent,
                        componentPropertyId, false, oneToOneComponent.getTypeId());
            }
        }
        addRelatedToRelatedComponents(parsedComponent);

        // Pass #2:
        // Refresh new level for visible default values:
        for (Component oneToOneComponent : parsedComponent.getRelatedComponentsFound()) {
            for (Component oneToOneToOneComponent : oneToOneComponent.getRelatedComponentsFound()) {
                parsedComponents.add(oneToOneToOneComponent);
                ComponentType oneToOneToOneComponentType = (ComponentType) metametadata
                        .getComponentTypes().get(oneToOneToOneComponent.getTypeId());
                Set<String> componentPropertyIds = oneToOneToOneComponentType.getProperties().keySet();
                addDefaultValuesForPlugin(oneToOneToOneComponent);
                for (String componentPropertyId : componentPropertyIds) {
                    addDefaultValueRecursiveForDependsOn(oneToOneToOneComponent,
                            componentPropertyId, false, oneToOneToOneComponent.getTypeId());
                }
            }
        }

        // Pass #3:
        rawParametersToReview = addAndExhaustParametersFromRawComponent(parsedComponent,
                rawComponent, ignoreErrors, warnings, errors, appCtx);
        // Stops early when nothing is left pending; otherwise one last round with
        // related-component defaults is tried.
        if(rawParametersToReview.size() == 0) {
            return;
        }

        rawParametersToReview = addAndExhaustParametersFromRawComponentAndAddDefaults(
                parsedComponent,
                rawComponent,
                ignoreErrors,
                warnings,
                errors,
                appCtx
        );
    }

    /**
     * Builds a component from raw source and compiles its parameters until no more progress is
     * possible. Related components are not created here. A type with no parent gets an empty
     * parent type id.
     */
    private Component createComponentFromRawComponent(
            RawComponent rawComponent,
            String componentTypeId,
            ComponentType compType,
            Component parent,
            APEXLangCompilerContext appCtx,
            boolean ignoreErrors,
            List<APEXLangWarning> warnings,
            List<APEXLangSyntaxError> errors
    ) {
        String parentTypeId = compType.getParent() != null ?
                              compType.getParent().getComponentTypeId() : "";
        Component parsedComponent = new Component(componentTypeId, compType, parentTypeId,
                                                  rawComponent, parent,
                                                  componentTypeOneToOneRelationship.get(componentTypeId));

        addAndExhaustParametersFromRawComponent(parsedComponent, rawComponent, ignoreErrors,
                                                warnings, errors, appCtx);

        return parsedComponent;
    }
}
