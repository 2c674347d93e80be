package oracle.apexlang;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import oracle.apexlang.core.APEXLangArrayDataType;
import oracle.apexlang.core.APEXLangCompilerContext;
import oracle.apexlang.core.APEXLangDataType;
import oracle.apexlang.core.APEXLangStringDataType;
import oracle.apexlang.core.APEXLangSuggestion;
import oracle.apexlang.core.APEXLangSyntaxError;
import oracle.apexlang.core.Component;
import oracle.apexlang.core.ComponentParameter;
import oracle.apexlang.core.Location;
import oracle.apexlang.core.RawParameter;
import oracle.apexlang.metametadata.ComponentType;
import oracle.apexlang.metametadata.Group;
import oracle.apexlang.metametadata.LOV;
import oracle.apexlang.metametadata.LOVValue;
import oracle.apexlang.metametadata.Metametadata;
import oracle.apexlang.metametadata.Property;
import oracle.apexlang.metametadata.PropertyType;

/**
 * Compiler-side resolution of parameter references against the metametadata: static and event LOV
 * values, plugin action templates and positions, and component reference locations.
 */
public class APEXLangCompiler {

    private static final Logger LOGGER = Logger.getLogger(APEXLangCompiler.class.getName());

    private Metametadata metametadata;

    /*
        Deal with static LOVS and events resolution
     */
    private String resolveStaticLovs(Property property, RawParameter rawParameter, APEXLangDataType data, String filename, List<APEXLangSyntaxError> errors, Boolean ignoreErrors, List<APEXLangSuggestion> suggestions, APEXLangCompilerContext appCtx) {
        String result = rawParameter.getValue();
        // Only STATIC and EVENTS LOVs are handled here; for any other LOV type, or no LOV at all,
        // the raw parameter value is returned unchanged.
        if (property.getLov() != null && (property.getLov().getType() == LOV.LOVType.STATIC || property.getLov().getType() == LOV.LOVType.EVENTS)) {
            List<LOVValue> lovsList = new ArrayList<>();
            switch (property.getLov().getType()) {
                case STATIC:
                    lovsList.addAll(property.getLov().getValues());
                    break;

                case EVENTS:
                    // For events, we also have to add plugin ones
                    lovsList.addAll(getMetametadata().getEvents());
                    // Event LOVs combine the metametadata events with events declared by
                    // application plugins (prefixed "PLUGIN_") and by native plugins (prefixed
                    // "NATIVE_"); the prefix also changes the display name built in
                    // getPluginEventsLovs.
                    lovsList.addAll(getPluginEventsLovs(appCtx.getPluginChildrenMap(), "PLUGIN_"));
                    // Native
                    lovsList.addAll(getPluginEventsLovs(getPluginsLoader().getPluginsChildren(), "NATIVE_"));
                    break;

                default:
                    // Unreachable in practice, because the enclosing condition admits only STATIC
                    // and EVENTS.
                    return null;
            }
            // We build the list of suggestions
            List<APEXLangSuggestion> lovSuggestions = new ArrayList<>();
            // Deprecated and internal values are hidden from suggestions, but they stay in
            // lovsList, so they are still accepted during matching below.
            lovsList.stream().filter(lovValue -> !lovValue.isDeprecated() && !lovValue.isInternal()).forEach(lovItem -> lovSuggestions.add(new APEXLangSuggestion(APEXLangSuggestion.SuggestionType.VALUE, lovItem.getName(), lovItem.getD(), lovItem.getHelpText(), null)));
            // Sort by value and append to suggestions
            lovSuggestions.sort(Comparator.comparing(APEXLangSuggestion::getValue));
            // Suggestions are appended to the caller's list whether or not the value matches, and
            // the same list is attached to any error raised below.
            suggestions.addAll(lovSuggestions);
            List<String> possibles = lovsList.stream().map(lovValue -> lovValue.getName()).toList();
            PropertyType propertyType = getMetametadata().getPropertyTypes().get(property.getType());
            Group group = getMetametadata().getGroups().get(property.getGroupId());
            String groupName = group != null ? group.getName() : property.getGroupName();
            boolean lovFound = false;
            // Joined with "\n-" so the error message lists one valid name per line; the first name
            // has no leading dash.
            String validLovs = possibles.stream().collect(Collectors.joining("\n-"));
            if (!(data instanceof APEXLangArrayDataType)) {
                // single data item
                for (LOVValue value : lovsList) {
                    // The loop does not break, so if several LOV values share a name, the last
                    // match's return value wins.
                    if (value.getName().equals(data.toString())) {
                        result = value.getR();
                        lovFound = true;
                    }
                }
                // With ignoreErrors a miss is only logged. Either way, result keeps the raw
                // parameter value rather than a resolved one.
                if (! lovFound) {
                    if (ignoreErrors) {
                        LOGGER.warning("Error on: " + filename + " it has an invalid LOV property (soft error): For property: " + rawParameter.getKey() + " Line: " + rawParameter.getLine());
                    } else {
                        errors.add(new APEXLangSyntaxError(rawParameter.getLine(), rawParameter.getColumn(), "Invalid LOV required parameter: " + groupName + " - " + property.getName() + " (" + propertyType.getDataType() + ")\nValid parameters are: " + validLovs, rawParameter.getStart(), result, rawParameter.getStart(), rawParameter.getEnd(), filename, APEXLangSyntaxError.ErrorType.LOV_NOT_FOUND, suggestions));
                    }
                }
            } else {
                //array of data items
                List<String> arrayResult = new ArrayList<>();
                APEXLangArrayDataType dataArray = (APEXLangArrayDataType) data;
                // Each array entry is matched on its own. Unlike the single-value case, the first
                // match wins.
                for (APEXLangDataType entry: dataArray.getData()) {
                    // each entry is checked on its own
                    lovFound = false;
                    for (LOVValue value : lovsList) {
                        if (value.getName().equals(entry.toString())) {
                            arrayResult.add(value.getR());
                            lovFound = true;
                            break;
                        }
                    }
                    // An unmatched entry is reported but contributes nothing to arrayResult, so
                    // the joined result silently drops it.
                    if (! lovFound) {
                        if (ignoreErrors) {
                            LOGGER.warning("Error on: " + filename + " it has an invalid LOV property (soft error): For property: " + rawParameter.getKey() + " L" + rawParameter.getLine());
                        } else {
                            errors.add(new APEXLangSyntaxError(rawParameter.getLine(), rawParameter.getColumn(), "Invalid LOV required parameter: " + groupName + " - " + property.getName() + " (" + propertyType.getDataType() + ")\nValid parameters are: " + validLovs, rawParameter.getStart(), result, rawParameter.getStart(), rawParameter.getEnd(), filename, APEXLangSyntaxError.ErrorType.LOV_NOT_FOUND, suggestions));
                        }
                    }
                }
                // Resolved entries are joined with newlines; for example, entries resolving to "A"
                // and "B" give "A\nB". An empty array gives an empty string.
                result = String.join("\n", arrayResult);
            }
        }
        return result;
    }

    /**
     * Builds one LOV value per event child of each plugin. Children whose type is not the
     * plugin-event component type are skipped.
     */
    List<LOVValue> getPluginEventsLovs (Map<Component, List<Component>> pluginChildrenMap , String pluginPrefix) {
        // Builds LOV entries for the events declared by each plugin
        List<LOVValue> pluginLovs = new ArrayList<>();
        for (Component pluginComponent : pluginChildrenMap.keySet()) {
            List<Component> pluginChildren = pluginChildrenMap.get(pluginComponent);
            for (Component eventComponent : pluginChildren) {
                // Every parameter lookup below is dereferenced directly, so a plugin or event
                // missing any of these parameters throws rather than being skipped.
                if (eventComponent.getTypeId().equals(getMetametadata().getPlugins().getEvents().getComponentTypeId())) {
                    String pluginStaticId = pluginComponent.getParameters()
                            .get(metametadata.getPlugins().getInternalNamePropertyId())
                            .getData()
                            .toString();
                    String pluginApexLangName = pluginComponent.getParameters()
                            .get(metametadata.getPlugins().getApexLangNamePropertyId())
                            .getData()
                            .toString();
                    String pluginType = pluginComponent.getParameters()
                            .get(metametadata.getPlugins().getTypePropertyId())
                            .getData()
                            .toString();
                    // Maps the plugin's stored type value to its LOV display name. get() throws if
                    // no LOV value of the type property has a matching return value.
                    String pluginTypeName = metametadata.getProperties()
                            .get(metametadata.getPlugins().getTypePropertyId())
                            .getLov()
                            .getValues()
                            .stream()
                            .filter(
                                    candidate ->
                                    pluginType.equals(candidate.getR())
                            )
                            .findFirst()
                            .get()
                            .getName();
                    String pluginEventName = eventComponent.getParameters()
                            .get(metametadata.getPlugins().getEvents().getApexLangNamePropertyId())
                            .getData()
                            .toString();
                    String pluginEventValue = eventComponent.getParameters()
                            .get(metametadata.getPlugins().getEvents().getValuePropertyId())
                            .getData()
                            .toString();

                    // Display name is "<type name>/<apexlang name>/<event name>", with "plugin-"
                    // before the apexlang name only for application plugins. For example, types
                    // "Region", "chart", "click" give "Region/plugin-chart/click".
                    String lovName = pluginTypeName + "/" + (pluginPrefix.equals("PLUGIN_") ? "plugin-" : "") + pluginApexLangName + "/" + pluginEventName;
                    // The return value packs prefix plus static id, plugin type, and event value
                    // separated by "|", for example "PLUGIN_MYID|REGION|click".
                    String lovValue = pluginPrefix + pluginStaticId + "|" + pluginType + "|" + pluginEventValue;

                    LOVValue lov = new LOVValue();
                    lov.setName(lovName);
                    lov.setR(lovValue);
                    pluginLovs.add(lov);
                }
            }
        }
        return pluginLovs;
    }

    /*
     Checks plugin action template and action position references against the plugin attached to the component tree
    */
    private void resolveReferences(List<Component> componentsParameters, List<APEXLangSyntaxError> errors, APEXLangCompilerContext appCtx) {
        for (Component currentComponent : componentsParameters) {
            for (Map.Entry<String, ComponentParameter> componentParameterEntry : currentComponent.getParameters().entrySet()) {
                ComponentParameter componentParameter = componentParameterEntry.getValue();
                Property property = componentParameter.getProperty();
                // LOV SINGLE REFERENCES Resolution
                if (property.getLov() == null) {
                    continue;
                }
                // Plugin Action Templates
                if (property.getLov().getType() == LOV.LOVType.PLUGIN_ACTION_TEMPLATES) {
                    try {
                        // Check for plugin attached on this tree.
                        Component pointerComponent = currentComponent;
                        // Walks up the parent chain to the nearest component with an attached
                        // plugin. The reference is validated against that plugin only.
                        while (pointerComponent != null && pointerComponent.getComponentPlugin() == null) {
                            pointerComponent = pointerComponent.getParent();
                        }
                        if (pointerComponent != null) {
                            // Suggestions are the plugin's action templates.
                            List<APEXLangSuggestion> suggestions = APEXLangSuggestion.fromStrings(pointerComponent.getComponentPlugin().getActionTemplates(), APEXLangSuggestion.SuggestionType.VALUE);
                            // An exact class check, so subclasses of APEXLangStringDataType are
                            // also reported as not found.
                            if (componentParameter.getData().getClass() != APEXLangStringDataType.class) {
                                errors.add(new APEXLangSyntaxError(currentComponent.getLine(), currentComponent.getColumn(),
                                        "Component plugin doesnt contain actionTemplate: " + componentParameter.getData().toString(),
                                        currentComponent.getRange().getStart(), "",
                                        currentComponent.getRange().getStart(),
                                        currentComponent.getRange().getEnd(),
                                        currentComponent.getFilename(), APEXLangSyntaxError.ErrorType.REFERENCE_NOT_FOUND, suggestions
                                ));
                                // After an error the parameter is left without plugin details and
                                // the next parameter is examined.
                                continue;
                            }
                            APEXLangStringDataType data = (APEXLangStringDataType) componentParameter.getData();
                            String ref = data.getData();
                            if (!pointerComponent.getComponentPlugin().getActionTemplates().contains(ref)) {
                                errors.add(new APEXLangSyntaxError(currentComponent.getLine(), currentComponent.getColumn(),
                                        "Component plugin doesnt contain actionTemplate: " + ref,
                                        currentComponent.getRange().getStart(), "",
                                        currentComponent.getRange().getStart(),
                                        currentComponent.getRange().getEnd(),
                                        currentComponent.getFilename(), APEXLangSyntaxError.ErrorType.REFERENCE_NOT_FOUND, suggestions
                                ));
                                continue;
                            }
                            // Append plugin details to APEXLangStringDataType
                            data.setPluginExternalIdentifier(pointerComponent.getComponentPlugin().getPlugin().getExternalIdentifier());
                            data.setCentral(pointerComponent.getComponentPlugin().isCentral());
                        } else {
                            // Thrown only to reach the catch below, which turns it into a
                            // REFERENCE_NOT_FOUND error with no suggestions. Any runtime failure
                            // in the lookup is reported the same way.
                            throw new Exception("Component plugin not found");
                        }
                    } catch (Exception e) {
                        errors.add(new APEXLangSyntaxError(currentComponent.getLine(), currentComponent.getColumn(), "lovType error: " + e.getMessage(), currentComponent.getRange().getStart(), "",
                                currentComponent.getRange().getStart(),
                                currentComponent.getRange().getEnd(),
                                currentComponent.getFilename(), APEXLangSyntaxError.ErrorType.REFERENCE_NOT_FOUND, List.of()
                        ));
                    }
                } else if (property.getLov().getType() == LOV.LOVType.PLUGIN_ACTION_POSITIONS) { // Plugin Action Positions
                    try {
                        // Check for plugin attached on this tree.
                        Component pointerComponent = currentComponent;
                        while (pointerComponent != null && pointerComponent.getComponentPlugin() == null) {
                            pointerComponent = pointerComponent.getParent();
                        }
                        if (pointerComponent != null) {
                            // Suggestions here are built from action templates, not action
                            // positions, although positions are what is checked below.
                            List<APEXLangSuggestion> suggestions = APEXLangSuggestion.fromStrings(pointerComponent.getComponentPlugin().getActionTemplates(), APEXLangSuggestion.SuggestionType.VALUE);
                            if (componentParameter.getData().getClass() != APEXLangStringDataType.class) {
                                errors.add(new APEXLangSyntaxError(currentComponent.getLine(), currentComponent.getColumn(),
                                        "Component plugin doesnt contain actionPosition for: " + componentParameter.getData().toString(),
                                        currentComponent.getRange().getStart(), "",
                                        currentComponent.getRange().getStart(),
                                        currentComponent.getRange().getEnd(),
                                        currentComponent.getFilename(), APEXLangSyntaxError.ErrorType.REFERENCE_NOT_FOUND, suggestions
                                ));
                                continue;
                            }
                            APEXLangStringDataType data = (APEXLangStringDataType) componentParameter.getData();
                            String ref = data.getData();
                            // Same flow as action templates, but membership is tested against the
                            // plugin's action positions.
                            if (!pointerComponent.getComponentPlugin().getActionPositions().contains(ref)) {
                                errors.add(new APEXLangSyntaxError(currentComponent.getLine(), currentComponent.getColumn(),
                                        "Component plugin doesnt contain actionPosition: " + ref,
                                        currentComponent.getRange().getStart(), "",
                                        currentComponent.getRange().getStart(),
                                        currentComponent.getRange().getEnd(),
                                        currentComponent.getFilename(), APEXLangSyntaxError.ErrorType.REFERENCE_NOT_FOUND, suggestions
                                ));
                                continue;
                            }
                            // Append plugin details to APEXLangStringDataType
                            data.setPluginExternalIdentifier(pointerComponent.getComponentPlugin().getPlugin().getExternalIdentifier());
                            data.setCentral(pointerComponent.getComponentPlugin().isCentral());
                        } else {
                            throw new Exception("Component plugin not found");
                        }
                    } catch (Exception e) {
                        // Like the template case, a missing plugin or any runtime failure becomes
                        // a REFERENCE_NOT_FOUND error with empty suggestions.
                        errors.add(new APEXLangSyntaxError(currentComponent.getLine(), currentComponent.getColumn(), "LovType error: " + e.getMessage(), currentComponent.getRange().getStart(), "",
                                currentComponent.getRange().getStart(),
                                currentComponent.getRange().getEnd(),
                                currentComponent.getFilename(), APEXLangSyntaxError.ErrorType.REFERENCE_NOT_FOUND, List.of()
                        ));
                    }
                }
            }
        }
    }

    private Map<String, Location> getAvailableReferenceLocations(Property property, ComponentType.ComponentProperty componentProperty, Component component, APEXLangCompilerContext appCtx) {
        // Only COMPONENT LOVs have reference locations; every other property yields an empty map.
        if (property.getLov() != null && property.getLov().getType() == LOV.LOVType.COMPONENT) {
            String componentTypeId = property.getLov().getComponentTypeId();
            // Scope, scope component type and filter come from the component type's own LOV
            // settings and are all null when it defines none.
            ComponentType.LOVScope lovScope = componentProperty.getLov() != null ? componentProperty.getLov().getScope() : null;
            String lovScopeComponentTypeId = componentProperty.getLov() != null ? componentProperty.getLov().getScopeComponentTypeId() : null;
            ComponentType.DependingOn filter = componentProperty.getLov() != null ? componentProperty.getLov().getFilter() : null;
            return getAvailableReferenceLocations(component, appCtx, lovScope, lovScopeComponentTypeId, componentTypeId, filter);
        }
        return Collections.emptyMap();
    }

    @Deprecated
    Map<String, Location> getAvailableReferenceLocations(Component component, APEXLangCompilerContext appCtx, ComponentType.LOVScope lovScope, String componentTypeId, ComponentType.DependingOn filter) {
        // Delegates with a null scope component type id.
        return getAvailableReferenceLocations(component, appCtx, lovScope, null, componentTypeId, filter);
    }

}
