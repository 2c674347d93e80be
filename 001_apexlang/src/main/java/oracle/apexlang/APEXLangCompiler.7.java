package oracle.apexlang;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import oracle.apexlang.core.APEXLangCompilationResult;
import oracle.apexlang.core.APEXLangCompilerContext;
import oracle.apexlang.core.APEXLangCompilerUtils;
import oracle.apexlang.core.APEXLangDataType;
import oracle.apexlang.core.APEXLangException;
import oracle.apexlang.core.APEXLangIntegerDataType;
import oracle.apexlang.core.APEXLangMissingRequiredPropertyError;
import oracle.apexlang.core.APEXLangReferenceDataType;
import oracle.apexlang.core.APEXLangSyntaxError;
import oracle.apexlang.core.APEXLangSyntaxError.ErrorType;
import oracle.apexlang.core.APEXLangValidationException;
import oracle.apexlang.core.APEXLangWarning;
import oracle.apexlang.core.APEXLangWarning.WarningType;
import oracle.apexlang.core.Component;
import oracle.apexlang.core.ComponentParameter;
import oracle.apexlang.core.ComponentPlugin.CustomAttribute;
import oracle.apexlang.core.DeploymentValue;
import oracle.apexlang.core.RawComponent;
import oracle.apexlang.core.RawParameter;
import oracle.apexlang.metametadata.ComponentType;
import oracle.apexlang.metametadata.ComponentType.ComponentProperty;
import oracle.apexlang.metametadata.ComponentType.Parent;
import oracle.apexlang.metametadata.Group;
import oracle.apexlang.metametadata.Metametadata;
import oracle.apexlang.metametadata.Property;
import oracle.apexlang.metametadata.PropertyType;

public class APEXLangCompiler {

    private Metametadata                  metametadata;

    /*
     * Structure: Map< "ChildComponentType" , Map< "ParentComponentType", Parent > >
     *  - "ChildComponentType": is a component type with a parent
     *  - "ParentComponentType": is a parent component type of the child
     *  - "Parent" is the ComponentType's @parent rule
     */
    private Map<String, Map<String, Parent>> childComponentParents;


    /**
     * Check that all of the child components adhere to the @parent rules.
     *
     * @param parameters compiled components
     * @param errors collected errors
     */
    void checkChildComponents( List<Component> parameters, List<APEXLangSyntaxError> errors)
    {
        // Only bother to process if we have some @parent rules to follow
        if (childComponentParents != null)
        {
            for (Component component : parameters) 
            {
                // Get all children - both standard APEX-LANG parent/child and related components
                List<Component> allComponents = component.getAllRelatedComponents();
                for (Component subComponent : allComponents)
                {
                    String componentTypeId = subComponent.getTypeId();
                    // Does this component type have a parent rule?
                    Map<String,Parent> possibleChildComponentTypeParents = childComponentParents.get(componentTypeId);
                    if (possibleChildComponentTypeParents != null)
                    {
                        // Process all of the parents of the component 
                        for (Map.Entry<String, Parent> entry : possibleChildComponentTypeParents.entrySet()) 
                        {
                            String childComponentType = (String) entry.getKey();
                            Parent parent = (Parent) entry.getValue();

                            // Do we have a minComponents/maxComponents rule
                            Integer min = parent.getMinComponents();
                            Integer max = parent.getMaxComponents();      
                            // A parent rule with neither bound imposes no count limit, so it skips
                            // both the visibility check and the counting.
                            if (min != null || max != null)
                            {
                                // Possible @parent exists - is it visible?
                                boolean isVisible = APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(subComponent, 
                                                                                                            parent.getDependingOn(), 
                                                                                                            metametadata);
                                // Ok, so we have a @parent rule and it is visible
                                if (isVisible)
                                {
                                    // Find matching children parent relationship or relationships
                                    boolean isOneToOne = parent.isOneToOneRelation();
                                    // Looks up the child type's singular name only for messages.
                                    // It assumes every key in a parent rule map is a known
                                    // component type.
                                    String childComponentTypeName = getMetametadata().getComponentTypes().get(childComponentType).getName().getSingular();
                                    long count = 0;
                                    if (isOneToOne)
                                    {
                                        // A one-to-one relation is counted through related
                                        // components found by reference, not through nested
                                        // children. The same min/max rule therefore applies to
                                        // either kind of link.
                                        count = subComponent.getRelatedComponentsFound()
                                            .stream()
                                            .filter(c -> c.getTypeId().equals(childComponentType))
                                            .count();
                                    } 
                                    else
                                    {
                                        count = subComponent.getChildrenList()
                                            .stream()
                                            .filter(c -> c.getTypeId().equals(childComponentType))
                                            .count();
                                    }
                                    // Both bounds are inclusive. With min 1 and max 2, counts 1
                                    // and 2 pass, 0 reports a minimum error and 3 a maximum error.
                                    // Both checks run independently, so min greater than max can
                                    // produce both errors.
                                    if (min != null && min > count)
                                    {
                                        errors.add(new APEXLangSyntaxError(subComponent, 
                                                                            "Minimum number of children of type \"" +
                                                                            childComponentTypeName +
                                                                            "\" not reached.  Minimum " +
                                                                            min + 
                                                                            ", found " +
                                                                            count +
                                                                            ".",
                                                                            ErrorType.MINIMUM_COMPONENTS_ERROR));
                                    }
                                    if (max != null && max < count)
                                    {
                                        errors.add(new APEXLangSyntaxError(subComponent, 
                                                                            "Maximum number of children of type \"" +
                                                                            childComponentTypeName +
                                                                            "\" exceeded.  Maximum " +
                                                                            max + 
                                                                            ", found " +
                                                                            count +
                                                                            ".",
                                                                            ErrorType.MAXIMUM_COMPONENTS_ERROR));
                                    }                            
                                }
                            }

                        }
                    }
                }
            }
        }
    }


    /**
     * Ensure that all of the required attributes are present and accounted for.
     *
     * @param parameters compiled components
     * @param errors collected errors
     */
    void checkRequiredAttributes(List<Component> parameters, List<APEXLangSyntaxError> errors) 
    {
        for (Component component : parameters) 
        {
            // Check the required attributes of the component based on @required rule
            ComponentType componentType =  getMetametadata().getComponentTypes().get(component.getTypeId());

            for (Map.Entry<String, ComponentProperty> entryProperty : componentType.getProperties().entrySet()) 
            {
                String propertyId = entryProperty.getKey();
                ComponentProperty componentProperty = entryProperty.getValue();
                Property property = getMetametadata().getProperties().get(propertyId);
                // Property, type and group are looked up for every property, even ones that turn
                // out not to be required, because the message below needs them. Each lookup
                // assumes the metametadata is consistent.
                PropertyType propertyType = getMetametadata().getPropertyTypes().get(property.getType());
                Group group = getMetametadata().getGroups().get(property.getGroupId());
                // Check if the property is required
                boolean isRequired = component.isPropertyRequired(propertyId, false, metametadata);
                // Check if the property is visible
                if (componentProperty != null && isRequired && APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(component, componentProperty.getDependingOn(), metametadata)){
                    ComponentParameter componentParameter = component.getParameters().get(entryProperty.getKey());     
                    if (componentParameter == null){
                        APEXLangMissingRequiredPropertyError error =  new APEXLangMissingRequiredPropertyError(component.getLine(), 
                            component.getColumn(), 
                            "Missing required parameter (" + entryProperty.getKey() + "): " +
                            group.getName() + " - " + property.getName() + " (" + propertyType.getDataType() + ")", 
                            component.getRange().getStart(), 
                            "", 
                            component.getRange().getStart(), 
                            component.getRange().getEnd(), 
                            component.getFilename(), 
                            ErrorType.MISSING_REQUIRED_PROPERTY,
                            null,
                            property,
                            propertyId);
                        errors.add(error);
                    }
                }
            }
            // Check if the custom attributes of the component are visible and required if the component type is component plugin
            if(component.getComponentPlugin() != null && component.getComponentPlugin().getCustomAttributes(component) != null) {
                for (CustomAttribute customAttribute : component.getComponentPlugin().getCustomAttributes(component)) {
                    boolean isVisible = APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(component, customAttribute.getComponentProperty().getDependingOn(), metametadata);
                    boolean isRequired = component.isPropertyRequired(customAttribute.getStaticId(), true, metametadata);
                    if (isVisible && isRequired) {
                        ComponentParameter componentParameter = component.getParameters().get(customAttribute.getStaticId());
                        if (componentParameter == null) {
                            errors.add(new APEXLangSyntaxError(component.getLine(), 
                            component.getColumn(), 
                            "Missing required parameter: " +
                            customAttribute.getGroupName() + " - " + customAttribute.getPropertyName(), 
                            component.getRange().getStart(), 
                            "", 
                            component.getRange().getStart(), 
                            component.getRange().getEnd(), 
                            component.getFilename(), 
                            ErrorType.MISSING_REQUIRED_PROPERTY,
                            null));
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies deployment overrides, keyed "componentType:propertyId", to already-parsed
     * components. An existing parameter's data is replaced, and a missing one is added as a new
     * parameter, but only where the component type marks the property's deployment file as
     * changeable. Problems are reported into warnings or errors rather than thrown, so every entry
     * is processed.
     */
    private void injectDeploymentInfoOverrides(List<Component> parsedComponents,
                                               Map<String, DeploymentValue> deploymentInfo,
                                               List<APEXLangWarning> warnings,
                                               List<APEXLangSyntaxError> errors) {
        // A null or empty override map leaves the components untouched and adds no warnings or
        // errors.
        if (deploymentInfo != null && !deploymentInfo.isEmpty()) {

            for (Map.Entry<String, DeploymentValue> entry : deploymentInfo.entrySet()) {

                String [] val = entry.getKey().split(":");
                //The key is expected to be componenttype:propertyId
                if(val.length != 2) {
                    // Deployment overrides have no source position, so line, column and range are
                    // all zero and the file name is empty.
                    warnings.add(new APEXLangWarning(0,
                        0,
                        "Deployment info key in unexpected format: " + entry.getKey(),
                        0,
                        "",
                        0,
                        0,
                        "",
                        WarningType.DEPLOYMENT_OVERRIDE_WARNING,
                        null));

                    //Skip this override if the key is not in the expected format
                    continue;
                }

                String componentTypeId = val[0];
                String propertyId = val[1];

                DeploymentValue deploymentValue = entry.getValue();
                
                //Check if the property exists
                if(metametadata.getProperties().containsKey(propertyId)) {

                    Property property = metametadata.getProperties().get(propertyId);

                    for (Component component : parsedComponents) {

                        //inspect the component type to figure out if deployment info overrides are allowed
                        ComponentProperty componentProperty = component.getComponentType().getProperties().get(propertyId);

                        if(component.getTypeId().equals(componentTypeId) && componentProperty != null) {
                            if (componentProperty.getDeploymentFile() != null && componentProperty.getDeploymentFile().getIsChangable()) {

                                //Check if the parameter has already been set from the manifest file
                                ComponentParameter existingParam = component.getParameters().get(propertyId);

                                PropertyType propertyType = getMetametadata().getPropertyTypes().get(property.getType());

                                if(existingParam != null) {

                                    try {
                                        APEXLangDataType overrideData = deploymentValue.getValue(property, propertyType, componentProperty);

                                        overrideData.validate(property, propertyType);

                                        //Overwrite the data object, the rest is the same
                                        existingParam.setData(overrideData);
                                        // Break leaves the component loop, so an override is
                                        // applied to the first matching component only. Later
                                        // components of the same type keep their own values. The
                                        // break also keeps control from falling through to the
                                        // add-new-parameter block below.
                                        break;
                                    } catch (APEXLangValidationException validationException) {
                                        errors.add(new APEXLangSyntaxError(0,
                                            0,
                                            "Failed to validate deployment override update for property "
                                                + property.getName() + ": " + validationException.getMessage(),
                                            0,
                                            "",
                                            0,
                                            0,
                                            "",
                                            ErrorType.DEPLOYMENT_OVERRIDE_ERROR,
                                            null));
                                        // On failure the existing parameter keeps its manifest
                                        // value. Break stops the same override from also being
                                        // tried as a new parameter.
                                        break;
                                    } catch (APEXLangException e) {

                                        errors.add(new APEXLangSyntaxError(0,
                                            0,
                                            "Failed to create data type for deployment override update for property "
                                                + property.getName() + ": " + e.getMessage(),
                                            0,
                                            "",
                                            0,
                                            0,
                                            "",
                                            ErrorType.DEPLOYMENT_OVERRIDE_ERROR,
                                            null));
                                        break;
                                    }
                                }

                                //Get the value from the deployment info
                                try {
                                    APEXLangDataType data = deploymentValue.getValue(property, propertyType, componentProperty);

                                    data.validate(property, propertyType);

                                    // Position values are all zero because the value comes from
                                    // deployment info rather than source text. Errors tied to this
                                    // parameter therefore have no location in a file.
                                    ComponentParameter newParam = new ComponentParameter(component,
                                        data,
                                        0,
                                        0,
                                        0,
                                        0,
                                        0,
                                        0,
                                        false,
                                        false,
                                        property,
                                        false,
                                        false,
                                        componentProperty,
                                        null);

                                    //Add the new deployment override to the component
                                    component.addParameter(propertyId, newParam);
                                    break;
                                } catch (APEXLangValidationException validationException) {
                                    errors.add(new APEXLangSyntaxError(0,
                                        0,
                                        "Failed to validate deployment override for property "
                                            + property.getName() + ": " + validationException.getMessage(),
                                        0,
                                        "",
                                        0,
                                        0,
                                        "",
                                        ErrorType.DEPLOYMENT_OVERRIDE_ERROR,
                                        null));
                                    break;
                                } catch (APEXLangException e) {

                                    errors.add(new APEXLangSyntaxError(0,
                                        0,
                                        "Failed to create data type for deployment override for property "
                                            + property.getName() + ": " + e.getMessage(),
                                        0,
                                        "",
                                        0,
                                        0,
                                        "",
                                        ErrorType.DEPLOYMENT_OVERRIDE_ERROR,
                                        null));
                                    break;
                                }
                            }

                            //If we get here, it's attempting to override a parameter which it is not allowed to override
                            warnings.add(new APEXLangWarning(0,
                                0,
                                "Deployment override for property "
                                    + property.getName() + " for component " + component.getName() + " is not allowed.",
                                0,
                                "",
                                0,
                                0,
                                "",
                                WarningType.DEPLOYMENT_OVERRIDE_WARNING,
                                null));

                        }
                    }
                } else {
                    // An unknown property ID affects every component type, so one warning per
                    // entry is enough and no component is examined.
                    warnings.add(new APEXLangWarning(0,
                        0,
                        "Property does not exist with ID "
                                + propertyId,
                        0,
                        "",
                        0,
                        0,
                        "",
                        WarningType.DEPLOYMENT_OVERRIDE_WARNING,
                        null));
                }
            }
        }
    }

    public APEXLangCompilerContext getCompilerContext(Map<String, APEXAppFile> fileMap){
        APEXLangCompilerContext compilerContext = new APEXLangCompilerContext();
        compilerContext.getFileMap().putAll(fileMap);

        List<Component> parsedComponents = new ArrayList<Component>();
        List<APEXLangSyntaxError> errors = new ArrayList<APEXLangSyntaxError>();
        // Parses the whole application. Warnings from this pass are discarded and errors are only
        // collected locally, so the context is built even from input that does not compile.
        readFileMap(fileMap, compilerContext, "", errors, parsedComponents, new ArrayList<APEXLangWarning>());

        String pluginComponentTypeId = metametadata.getPlugins().getComponentTypeId();
        String pluginComponentTypeFilePath = metametadata.getComponentTypes().get(pluginComponentTypeId).getFilePath();
        // The plugin folder is the file path prefix before the per-plugin placeholders. If the
        // placeholder is missing or at index 0, the prefix is "" and every file is treated as a
        // plugin file.
        int indexPluginTypeExternalId = pluginComponentTypeFilePath.indexOf("#plugin_type#/#external_identifier#");
        String pluginsFile = (indexPluginTypeExternalId > 0) ? pluginComponentTypeFilePath.substring(0, indexPluginTypeExternalId) : "";

        // Compile the plugin files alone to collect the plugin components and their children
        Map<String, APEXAppFile> pluginsFileMap =
            fileMap.entrySet().stream().filter(map -> map.getKey().startsWith(pluginsFile))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        // A blank application file is added so that the plugin files compile on their own as a
        // complete application.
        pluginsFileMap.put("application" + APEXLangCompilerUtils.getFileNameExtension(metametadata), new APEXAppFile(""));
        APEXLangCompilationResult plugins = compile(pluginsFileMap,new APEXLangCompilerContext());

        // Maps each top-level plugin component to its direct children. A plugin with no children
        // still gets an empty list, and a child seen before its parent creates the list early.
        HashMap<Component, List<Component>> pluginChildrenMap = new HashMap<>();
        for(Component currComponent : plugins.getComponentsParameters())
        {
            if(currComponent.getParent() != null)
            {
                if(pluginChildrenMap.get(currComponent.getParent()) == null){
                    pluginChildrenMap.put(currComponent.getParent(), new ArrayList<Component>());
                }
                pluginChildrenMap.get(currComponent.getParent()).add(currComponent);
            }
            else{
                if(pluginChildrenMap.get(currComponent) == null){
                    pluginChildrenMap.put(currComponent, new ArrayList<Component>());
                }
            }
        }
       compilerContext.setPluginChildrenMap(pluginChildrenMap);

        return compilerContext;
    }


    /**
     * Holds the application context that getAppCtxData gathers: the central theme's app and theme
     * IDs, the current theme ID and the global page number.
     */
    private static class AppCtxData 
    {
        private String centralThemeAppId;
        private String currentThemeId;
        private String centralThemeThemeId;
        private Integer globalPage;
        
        public AppCtxData( String centralThemeAppId, String centralThemeThemeId, String currentThemeId, Integer globalPage) 
        {
            this.centralThemeAppId = centralThemeAppId;
            this.centralThemeThemeId = centralThemeThemeId;
            this.currentThemeId = currentThemeId;
            this.globalPage = globalPage;
        }

        public String getCentralThemeThemeId()
        {
            return this.centralThemeThemeId;
        }

        public String getCentralThemeAppId()
        {
            return this.centralThemeAppId;
        }

        public String getCurrentThemeId()
        {
            return this.currentThemeId;
        }

        public Integer getGlobalPage()
        {
            return this.globalPage;
        }
    }

    private String readPropertyFromRawComponent(String propertyId, Component component)
    {
        RawComponent rawComponent = component.getRawComponent();
        String valueToBeFound = null;
        if (rawComponent != null) {
            ComponentProperty componentProperty = 
                component.getComponentType().getProperties().get(propertyId);
            Property property = metametadata.getProperties().get(propertyId);
            String propertyName = (componentProperty != null && componentProperty.getPropertyName() != null) ? 
                componentProperty.getPropertyName() : 
                ((property != null) ? 
                    property.getName() :
                    null);
            if (propertyName != null)
            {
                String componentGroupName = (componentProperty != null) ? 
                    componentProperty.getGroupName() : 
                    null;
                RawParameter rawParameter = 
                    rawComponent.findPendingParameter(componentGroupName, propertyName);
                // If nothing found then we are going to assume it is a default group
                if (rawParameter == null && 
                    componentProperty != null && 
                    componentProperty.getGroupId() != null && 
                    componentProperty.getGroupId().equals(component.getComponentType().getDefaultGroupId()))
                {
                    rawParameter = 
                        rawComponent.findPendingParameter(null, propertyName);
                }
                // We also have a problem if property group name between componenttype and property do not match
                //  - this is because we get the group id from componenttype and group name from property
                if (rawParameter == null &&
                    property != null &&
                    property.getGroupName() != null )
                {
                    rawParameter = 
                        rawComponent.findPendingParameter(property.getGroupName(), propertyName);
                }
                // If nothing found then let's try with a null group
                if (rawParameter == null)
                {
                    rawParameter = 
                        rawComponent.findPendingParameter(null, propertyName);
                }
                if (rawParameter != null)
                {
                    valueToBeFound = rawParameter.getValue();
                }
            }
        }
        if (valueToBeFound != null && valueToBeFound.startsWith("@"))
        {
            valueToBeFound = valueToBeFound.substring(1);
        }
        return (valueToBeFound != null) ? 
            valueToBeFound : 
            "";
    }

    /**
     * Finds the current theme and global page from the component of the mapped type. If several
     * match, the last one wins. It then finds the central theme subscription of the theme whose
     * external identifier equals that current theme. Each missing value stays "" or 0.
     */
    private AppCtxData getAppCtxData(List<Component> componentsParameters)
    {
        String centralThemeAppId = "";
        String centralThemeThemeId = "";
        String currentThemeId = "";
        Integer globalPage = 0;
        String currThemeProp = metametadata.getMapping().getTheme().getCurrent().getPropertyId();
        String globalPageProp = metametadata.getMapping().getPage().getGlobalPageId().getPropertyId();

        String currentThemeComponentTypeId = metametadata.getMapping().getTheme().getCurrent().getComponentTypeId();
        for (Component c : componentsParameters) {
            if(!c.getTypeId().equals(currentThemeComponentTypeId)) {
                continue;
            }
            
            Map<String, ComponentParameter> params = c.getParameters();

            ComponentParameter currentThemeCP = params.get(currThemeProp);
            ComponentParameter globalPageCP = params.get(globalPageProp);

            if(currentThemeCP != null) {
                currentThemeId = currentThemeCP.getValue();
                // A value written as a reference such as "@42" keeps only "42", so it can be
                // compared with external identifiers.
                if(currentThemeId.startsWith("@"))
                {
                    currentThemeId = currentThemeId.substring(1);
                }
            } else {
                currentThemeId = readPropertyFromRawComponent(currThemeProp, c);
            }
            if(globalPageCP != null) {
                // The global page property is assumed to hold integer data. Any other data type
                // throws ClassCastException.
                APEXLangIntegerDataType data = (APEXLangIntegerDataType)globalPageCP.getData();
                globalPage = data.getNumber().intValue();
            }
        }
        
        String themeComponentTypeId = metametadata.getMapping().getTheme().getSubscribedFrom().getComponentTypeId();
        String subscribedFromPropertId = metametadata.getMapping().getTheme().getSubscribedFrom().getPropertyId();
        for(Component component : componentsParameters) {
            if(!component.getTypeId().equals(themeComponentTypeId)) {
                continue;
            }

            // If the current theme was never found, currentThemeId is "". Only a theme whose
            // external identifier is "" can then match.
            if(!component.getExternalIdentifier().equals(currentThemeId)) {
                continue;
            }

            ComponentParameter subscription = component.getParameters().get(subscribedFromPropertId);
            if (subscription != null) {
                // Only reference data carries an app ID, so other data types leave both central
                // theme values at "".
                if(subscription != null && subscription.getData() instanceof APEXLangReferenceDataType) {
                    APEXLangReferenceDataType dt = (APEXLangReferenceDataType)subscription.getData();
                    centralThemeAppId = dt.getRefAppId();
                    centralThemeThemeId = subscription.getValue();
                }
            }
            else
            {
                // Let's read directly from raw
                String ref = readPropertyFromRawComponent(subscribedFromPropertId, component);
                // We expect a reference made of three parts separated by "/",
                // the second being the app id and the third the theme id
                if (!ref.equals(""))
                {
                    // A raw reference such as "x/100/5" gives app "100" and theme "5". Any other
                    // number of parts is ignored, and the search moves on to the next theme.
                    String[] chunks = ref.split("/");
                    if (chunks.length == 3)
                    {
                        centralThemeAppId = chunks[1];
                        centralThemeThemeId = chunks[2];
                        // Stops at the first theme whose raw reference parsed. The
                        // compiled-parameter branch does not break, so there a later matching
                        // theme would overwrite the values.
                        break;
                    }
                }
            }
        }
        return new AppCtxData(centralThemeAppId, centralThemeThemeId, currentThemeId, globalPage);
    }

}
