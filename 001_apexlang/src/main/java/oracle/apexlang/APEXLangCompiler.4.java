package oracle.apexlang;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import oracle.apexlang.core.APEXLangArrayDataType;
import oracle.apexlang.core.APEXLangCompilerContext;
import oracle.apexlang.core.APEXLangCompilerUtils;
import oracle.apexlang.core.APEXLangDataType;
import oracle.apexlang.core.APEXLangDataTypeFactory;
import oracle.apexlang.core.APEXLangException;
import oracle.apexlang.core.APEXLangNativePluginsLoader;
import oracle.apexlang.core.APEXLangReferenceDataType;
import oracle.apexlang.core.APEXLangStringDataType;
import oracle.apexlang.core.APEXLangSuggestion;
import oracle.apexlang.core.APEXLangSyntaxError;
import oracle.apexlang.core.APEXLangValidationException;
import oracle.apexlang.core.APEXLangWarning;
import oracle.apexlang.core.Component;
import oracle.apexlang.core.ComponentParameter;
import oracle.apexlang.core.ComponentPlugin;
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
 * Compiles parsed parameters into components using the metadata, the native and central theme
 * plugin loaders, and the application context.
 */
public class APEXLangCompiler {
  private static final Logger LOGGER =
      Logger.getLogger(APEXLangCompiler.class.getName());

  private Metametadata metametadata;
  private APEXLangNativePluginsLoader pluginsLoader;
  private Map<String, APEXLangCompilerContext> centralThemes;
  private static Pattern MLT_REGEX = APEXLangCompilerUtils.MLT_REGEX;

  private final Pattern KEY_VALUE_REGEX = APEXLangCompilerUtils.KEY_VALUE_REGEX;

  /**
   * Adds a parameter to a component, validating if need be.
   *
   * @param component the component to which parameters are added.
   * @param rawParameter the parameter to process and add.
   * @param warnings the list where to add warnings to.
   * @param errors the list where to add errors to.
   * @param filename the filename.
   * @param finalPass whether the parameter should be processed in the "final pass" mode (where
   *   errors that need the entire tree to be evaluated exist).
   * @param ignoreErrors whether to ignore errors and simply warn.
   * @param appCtx the currently processed application.
   * @return 'true' if the parameter has been handled (i.e., added), 'false' if the parameter
   *   should be processed again at a later stage.
   */
  private boolean addParameterIntoComponent(
      Component component,
      RawParameter rawParameter,
      List<APEXLangWarning> warnings,
      List<APEXLangSyntaxError> errors,
      String filename,
      boolean finalPass,
      boolean ignoreErrors,
      APEXLangCompilerContext appCtx) {
    // Candidates are collected from the component type, the component's plugin, and related
    // components, then reduced to one below.
    List<PropertyCandidate> candidates = new ArrayList<>();
    String componentTypeId = component.getTypeId();
    ComponentType componentType =
        (ComponentType) metametadata.getComponentTypes().get(componentTypeId);
    // An unknown component type means the metadata and the component disagree. Returning false
    // leaves the parameter unhandled rather than reporting a user error.
    if (componentType == null) {
      LOGGER.warning("Something is wrong with metametadata!");
      return false;
    }

    //find property in component
    boolean implicitGroup = false;
    String groupName = rawParameter.getGroupName();

    // Without an explicit group the component type's default group is assumed and recorded as
    // implicit. If the type has no default group, only properties whose group name is empty can
    // match.
    if (groupName == null) {
      Group defaultGroup =
          (Group) metametadata.getGroups().get(componentType.getDefaultGroupId());
      groupName = (defaultGroup != null) ? defaultGroup.getName() : "";
      implicitGroup = (defaultGroup != null) ? true : false;
    }

    for (String propertyKey : componentType.getProperties().keySet()) {
      Property property = (Property) metametadata.getProperties().get(propertyKey);
      if (property == null) {
        LOGGER.warning("Something is wrong with metametadata!");
        continue;
      }

      PropertyType propertyType =
          (PropertyType) metametadata.getPropertyTypes().get(property.getType());

      if (propertyType == null) {
        LOGGER.warning("Something is wrong with metametadata!");
        continue;
      }

      Group propertyGroup = (Group) metametadata.getGroups().get(property.getGroupId());
      //look for property name
      if (property.getName().equals(rawParameter.getKey())
          && propertyGroup != null
          && propertyGroup.getName().equals(groupName)) {
        candidates.add(
            new PropertyCandidate(
                property,
                propertyKey,
                (ComponentType.ComponentProperty)
                    componentType.getProperties().get(propertyKey),
                false,
                component));
        continue;
      }

      // A key of the form "<name>File" refers to the property's content given as a file. This is
      // accepted only for multi-line or blob properties, and the candidate is marked so the
      // parameter records it.
      if ((property.getName() + "File").equals(rawParameter.getKey())
          && propertyGroup != null
          && propertyGroup.getName().equals(groupName)) {
        if (propertyType.isMultiLine() || propertyType.getDataType().equals("blob")) {
          candidates.add(
              new PropertyCandidate(
                  property,
                  propertyKey,
                  (ComponentType.ComponentProperty)
                      componentType.getProperties().get(propertyKey),
                  false,
                  component,
                  true));
          continue;
        }
      }
    }

    //find property in plugin components
    ComponentPlugin componentPlugin = component.getComponentPlugin();
    if (componentPlugin != null) {
      for (ComponentPlugin.CustomAttribute customAttribute : componentPlugin.getCustomAttributes(component)) {
        if (customAttribute.getGroupName().equals(groupName)
            && customAttribute.getPropertyName().equals(rawParameter.getKey())) {
          ComponentType.ComponentProperty customProperty = new ComponentType.ComponentProperty();
          customProperty.setApiParameter(
              customAttribute.getComponentProperty().getApiParameter());
          customProperty.setDependingOn(
              customAttribute.getComponentProperty().getDependingOn()
            );
            candidates.add(
              new PropertyCandidate(
                customAttribute.getProperty(),
                customAttribute.getStaticId(),
                customProperty,
                true,
                component));
        }
      }
    }

    //look for one to one related components
    if (candidates.size() == 0) {
      for (Component currComponent : component.getRelatedComponentsFound()) {
        //look for property in related components
        ComponentType oneToOneComponentType =
            (ComponentType) metametadata.getComponentTypes().get(currComponent.getTypeId());
        for (String propertyKey : oneToOneComponentType.getProperties().keySet()) {
          Property property = (Property) metametadata.getProperties().get(propertyKey);
          if (property == null) {
            LOGGER.warning("Something is wrong with metametadata!");
            continue;
          }

          Group propertyGroup = (Group) metametadata.getGroups().get(property.getGroupId());
          //look for property name
          if (property.getName().equals(rawParameter.getKey())
              && propertyGroup != null
              && propertyGroup.getName().equals(groupName)) {
            candidates.add(
                new PropertyCandidate(
                    property,
                    propertyKey,
                    (ComponentType.ComponentProperty)
                        oneToOneComponentType.getProperties().get(propertyKey),
                    false,
                    currComponent));
          }
        }

        //find property in plugin components
        ComponentPlugin oneToOneComponentPlugin = currComponent.getComponentPlugin();
        if (oneToOneComponentPlugin != null) {
          for (ComponentPlugin.CustomAttribute customAttribute : oneToOneComponentPlugin.getCustomAttributes(currComponent)) {
            if (customAttribute.getGroupName().equals(groupName)
                && customAttribute.getPropertyName().equals(rawParameter.getKey())) {
              ComponentType.ComponentProperty customProperty =
                  new ComponentType.ComponentProperty();
              customProperty.setApiParameter(
                  customAttribute.getComponentProperty().getApiParameter());
              customProperty.setDependingOn(customAttribute.getComponentProperty().getDependingOn());
              candidates.add(
                  new PropertyCandidate(
                      customAttribute.getProperty(),
                      customAttribute.getStaticId(),
                      customProperty,
                      true,
                      currComponent));
            }
          }
        }

        //look for two to one related components.
        for (Component oneToOneComponent : currComponent.getRelatedComponentsFound()) {
          //look for property in related components
          ComponentType oneToOneComponentType2 =
              (ComponentType) metametadata.getComponentTypes().get(oneToOneComponent.getTypeId());
          for (String propertyKey : oneToOneComponentType2.getProperties().keySet()) {
            Property property = (Property) metametadata.getProperties().get(propertyKey);
            if (property == null) {
              LOGGER.warning("Something is wrong with metametadata!");
              continue;
            }

            Group propertyGroup = (Group) metametadata.getGroups().get(property.getGroupId());
            //look for property name
            if (property.getName().equals(rawParameter.getKey())
                && propertyGroup != null
                && propertyGroup.getName().equals(groupName)) {
              candidates.add(
                  new PropertyCandidate(
                      property,
                      propertyKey,
                      (ComponentType.ComponentProperty)
                          oneToOneComponentType2.getProperties().get(propertyKey),
                      false,
                      oneToOneComponent));
            }
          }

          //find property in plugin components of two to one related components
          if (oneToOneComponentPlugin != null) {
            for (ComponentPlugin.CustomAttribute customAttribute : oneToOneComponentPlugin.getCustomAttributes(oneToOneComponent)) {
              if (customAttribute.getGroupName().equals(groupName)
                  && customAttribute.getPropertyName().equals(rawParameter.getKey())) {
                ComponentType.ComponentProperty customProperty =
                    new ComponentType.ComponentProperty();
                customProperty.setApiParameter(
                    customAttribute.getComponentProperty().getApiParameter());
                customProperty.setDependingOn(customAttribute.getComponentProperty().getDependingOn());
                candidates.add(
                    new PropertyCandidate(
                        customAttribute.getProperty(),
                        customAttribute.getStaticId(),
                        customProperty,
                        true,
                        oneToOneComponent));
              }
            }
          }
        }
      }
    }

    // No candidate at all. Earlier passes return false because plugins or related components that
    // define the property may still be attached later; the final pass reports the property as
    // invalid, or only logs it when errors are ignored.
    if (candidates.size() == 0) {
      // in case we don't have information yet, return false
      // so we can retry in the next pass
      if (!finalPass) {
        return false;
      }

      if (ignoreErrors) {
        LOGGER.warning(
            "Error on: "
                + filename
                + " for component "
                + componentType.getName().getSingular()
                + " it has an invalid property (soft error): For property: "
                + rawParameter.getKey()
                + " L"
                + rawParameter.getLine());
      } else {
        errors.add(
            new APEXLangSyntaxError(
                rawParameter.getLine(),
                rawParameter.getColumn(),
                "Invalid property: " + rawParameter.getKey(),
                rawParameter.getStart(),
                rawParameter.getKey(),
                rawParameter.getStart(),
                rawParameter.getEnd(),
                filename,
                APEXLangSyntaxError.ErrorType.INVALID_PROPERTY,
                null));
      }
      // Returning true marks the parameter as handled even though it was rejected, so it is not
      // retried.
      return true;
    }

    Property property = null;
    String propertyId = "";
    ComponentType.ComponentProperty componentProperty = null;
    Boolean pluginParameter = false;
    Component currComponent = null;
    boolean isMultilineFile = false;
    List<PropertyCandidate> candidatesVisible = new ArrayList<>();
    
    // Candidates are filtered by their depending-on rule against the component that would receive
    // them, because several properties can share a name and group and only the visible one
    // applies.
    if (candidates.size() > 0) {
      for (PropertyCandidate candidateProperty : candidates) {
        if (APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(
            candidateProperty.getComponentToAssignProperty(),
            candidateProperty.getComponentProperty().getDependingOn(),
            metametadata)) {
          candidatesVisible.add(candidateProperty);
        }
      }
    }
      
    // A parameter is assigned only when exactly one visible candidate remains. With zero or
    // several visible candidates, earlier passes return false to retry. On the final pass property
    // stays null and the parameter is reported as invalid.
    if (candidatesVisible.size() == 1) {
      propertyId = candidatesVisible.get(0).getPropertyKey();
      property = candidatesVisible.get(0).getProperty();
      componentProperty = candidatesVisible.get(0).getComponentProperty();
      pluginParameter = candidatesVisible.get(0).isPluginProperty();
      currComponent = candidatesVisible.get(0).getComponentToAssignProperty();
      isMultilineFile = candidatesVisible.get(0).isMultilineFile();
    } else if (candidates.size() > 0 && !finalPass) {
      return false;
    }

    if (property == null) {
      if (ignoreErrors) {
        LOGGER.warning(
            "Error on: "
                + filename
                + " for component "
                + componentType.getName().getSingular()
                + " it has an invalid property (soft error): For property: "
                + rawParameter.getKey()
                + " L"
                + rawParameter.getLine());
      } else {
        errors.add(
            new APEXLangSyntaxError(
                rawParameter.getLine(),
                rawParameter.getColumn(),
                "Invalid property: " + rawParameter.getKey(),
                rawParameter.getStart(),
                rawParameter.getKey(),
                rawParameter.getStart(),
                rawParameter.getEnd(),
                filename,
                APEXLangSyntaxError.ErrorType.INVALID_PROPERTY,
                null));
      }
      return true;
    }

    //Validate property
    PropertyType propertyType =
        (PropertyType) metametadata.getPropertyTypes().get(property.getType());
    // The component property is always set here, because every candidate carries one.
    ComponentType.ApiParameter apiParameter = componentProperty.getApiParameter();
    String dataType = (apiParameter == null) ? null : apiParameter.getDataType();
    List<APEXLangSuggestion> suggestions = null;
    // Without an API parameter data type the value is converted as a string.
    if (dataType == null) {
      dataType = "string";
    }
    // Boolean properties always get "true" and "false" as suggestions, unless an LOV branch below
    // replaces them.
    if ("boolean".equals(propertyType.getDataType())) {
      //suggest boolean values
      suggestions =
          APEXLangSuggestion.fromStrings(
              List.of("true", "false"), APEXLangSuggestion.SuggestionType.VALUE);
    }

    try {
      //Create actual value
      String yesValue = property.getYesValue();
      // An empty yes or no value on the property falls back to the property type default.
      if (yesValue == null || yesValue.equals("")) {
        yesValue = propertyType.getDefaultYesValue();
      }
      String noValue = property.getNoValue();
      if (noValue == null || noValue.equals("")) {
        noValue = propertyType.getDefaultNoValue();
      }
      String multivalueDelimiter = property.getMultiValueDelimiter();
      // Only a null delimiter falls back to the type default; an empty string is kept as given.
      if (multivalueDelimiter == null) {
        multivalueDelimiter = propertyType.getDefaultMultiValueDelimiter();
      }
      String value = rawParameter.getValue();

      //
      // Treat multi-line text properties: Remove back ticks if necessary, check
      // language tags if any
      //
      if (propertyType.isMultiLine() && value.startsWith("```")) {
        Matcher m = MLT_REGEX.matcher(value);
        String errMsg = null;
        if (m.matches()) {
          // registers a provided language tag (can be optional)
          String annotation = m.group(1);
          // An empty language tag after the back ticks counts as no tag.
          if (annotation != null && annotation.isEmpty()) {
            annotation = null;
          }

          // the property's language and its base form before the dash are accepted
          String lang = propertyType.getLanguage();
          List<String> supportedLangTags = new ArrayList<>();
          // A property language such as "plsql-x" accepts both "plsql-x" and its base "plsql"; a
          // dash at position 0 adds no base form.
          if (lang != null) {
            supportedLangTags.add(lang);
            int dashPos = lang.indexOf("-");
            if (dashPos > 0) {
              supportedLangTags.add(lang.substring(0, dashPos));
            }
          }
          if (supportedLangTags.isEmpty() && annotation != null) {
            errMsg = "Language annotation should not be set for this property";
          } else if (!supportedLangTags.isEmpty()
              && annotation != null
              && !supportedLangTags.contains(annotation)) {
            if (supportedLangTags.size() == 1) {
              errMsg = "Language annotation should be \"" + lang + "\" for this property";
            } else {
              String langs =
                  supportedLangTags.stream()
                      .map(t -> ("\"" + t + "\""))
                      .collect(Collectors.joining(","));
              errMsg = "Language annotation should be one of " + langs + " for this property";
            }
          } else {
            value =
                APEXLangCompilerUtils.getNormalizedText(
                    value, APEXLangCompilerUtils.getBackTickColumn(rawParameter));
          }
        } else {
          errMsg = "Badly formatted multiline text block";
        }
        // Block format errors are recorded but processing continues with the unnormalised value,
        // so later checks may add further errors for the same parameter.
        if (errMsg != null) {
          errors.add(
              new APEXLangSyntaxError(
                  rawParameter.getLine(),
                  rawParameter.getColumn(),
                  errMsg,
                  rawParameter.getStart(),
                  rawParameter.getKey(),
                  rawParameter.getStart(),
                  rawParameter.getEnd(),
                  filename,
                  APEXLangSyntaxError.ErrorType.INVALID_PROPERTY,
                  null));
        }
      }

      //Here value is the string value
      //LOV is static, the value must be resolved to anything other than @component/component_id
      if (property.getLov() != null &&
          (property.getLov().getType() == LOV.LOVType.STATIC ||
            property.getLov().getType() == LOV.LOVType.EVENTS)) {
        APEXLangDataType data =
            APEXLangDataTypeFactory.createDataType(
                value,
                propertyType.getDataType(),
                yesValue,
                noValue,
                dataType,
                rawParameter.isArray(),
                multivalueDelimiter);
        suggestions = new ArrayList<>();
        value =
            resolveStaticLovs(property, rawParameter, data, filename, errors, ignoreErrors, suggestions, appCtx);
      }

      //Here value is the plugin name
      if (property.getLov() != null &&
              property.getLov().getType() == LOV.LOVType.PLUGINS) {
        String parentPropertyId =
            (componentProperty != null && componentProperty.getLov() != null && componentProperty.getLov().getParents() != null) ?
                componentProperty.getLov().getParents()[0].getPropertyId() : null;
        String parentComponentTypeId =
                (parentPropertyId != null) ? componentProperty.getLov().getParents()[0].getComponentTypeId() : null;
        // The parent component holding the plugin type property is found by walking up the tree.
        // If the walk runs off the root, the parameter is retried in a later pass.
        Component cursor = component;
        while (parentComponentTypeId != null && cursor != null &&
                cursor.getTypeId() != parentComponentTypeId) {
          cursor = cursor.getParent();
        }
        if (cursor == null) {
          return false;
        }
        String[] pluginTypes = component.getComponentType().getPlugin().getTypes();
        String pluginTypePropertyValue = null;
        if (parentPropertyId != null) {
          //only one parent allowed
          if (cursor.getParameters().get(parentPropertyId) != null)
            pluginTypePropertyValue =
                cursor.getParameters().get(parentPropertyId).getValue();
        }
        // A parent that names a plugin type narrows the search to that single type instead of
        // every type the component allows.
        if (pluginTypePropertyValue != null) {
          pluginTypes = new String[] {pluginTypePropertyValue};
        }
        // A parent type property is expected but has no value yet, so the parameter waits for a
        // later pass.
        if (parentPropertyId != null && pluginTypePropertyValue == null) {
          return false;
        }

        String pluginName = value;
        String labelPropertyId = metametadata.getPlugins().getLabelPropertyId();
        String helpTextPropertyId = metametadata.getPlugins().getHelpTextPropertyId();
        suggestions = new ArrayList<>();
        Map<String, Component> pluginsFound = new HashMap<>();
        Map<String, Map<Component, List<Component>>> pluginsChildrenMap = new HashMap<>();
        Map<String, Boolean> nativePluginMap = new HashMap<>();
        Map<String, Boolean> centralThemeMap = new HashMap<>();
        Map<String, String> pluginTypeMap = new HashMap<>();
        if (pluginTypes != null) {
          String pluginTypeFound = null;
          // For each allowed plugin type, candidates are collected from three sources in order:
          // central theme templates, the application's own plugin components, and native plugins.
          // All share one key space, so a later source overwrites an earlier entry with the same
          // key.
          for (String pt : pluginTypes) {
            String appId = appCtx.getCentralThemeAppId();
            String themeId = appCtx.getCentralThemeThemeId();
            // Extract components with same type from theme template
            if (appId != null && pluginsLoader.getCentralThemePluginTypesMapPerAppId() != null
              && pluginsLoader.getCentralThemePluginTypesMapPerAppId().get(appId) != null
              && pluginsLoader.getCentralThemePluginTypesMapPerAppId().get(appId).get(themeId) != null) {
                Map<String, Component> centralThemePlugins =
                  pluginsLoader.getCentralThemePluginTypesMapPerAppId().get(appId).get(themeId).get(pt);
                if (centralThemePlugins != null) {
                  for (String centralTheme : centralThemePlugins.keySet()) {
                    // Central theme entries are keyed with the "themeTemplateComponent/" prefix,
                    // the same prefix as application theme templates, so an application template
                    // with the same external identifier replaces it.
                    String key = "themeTemplateComponent/" + centralTheme;
                    pluginsFound.put(key, centralThemePlugins.get(centralTheme));
                    pluginsChildrenMap.put(key, pluginsLoader.getPluginsChildren());
                    centralThemeMap.put(key, true);
                    nativePluginMap.put(key, false);
                    pluginTypeMap.put(key, pt);
                  }
                }
              }
            // Extract plugin components of the application with the same type
            Map<Component, List<Component>> componentChildrenMap =
                appCtx.getPluginChildrenMap();
            for (Component currComponentPluginChildren :
                appCtx.getPluginChildrenMap().keySet()) {
              if (currComponentPluginChildren
                  .getTypeId()
                  .equals(metametadata.getPlugins().getComponentTypeId())) {
                ComponentParameter typePropertyId =
                                  currComponentPluginChildren
                                        .getParameters()
                                        .get(metametadata.getPlugins().getTypePropertyId());
                if (typePropertyId == null) continue;
                pluginTypeFound = typePropertyId.getValue();

                if (pt.equals(pluginTypeFound)) {
                  boolean isTemplateComponent =
                            currComponentPluginChildren
                                    .getParameters()
                                    .get(metametadata.getPlugins().getTypePropertyId())
                                    != null
                                && "TEMPLATE COMPONENT"
                                    .equals(currComponentPluginChildren
                                                    .getParameters()
                                                    .get(metametadata.getPlugins().getTypePropertyId())
                                                    .getValue());
                  ComponentParameter themePropertyParameter =
                            currComponentPluginChildren
                                        .getParameters()
                                        .get(metametadata.getPlugins().getThemePropertyId());
                  boolean themeTemplate = (themePropertyParameter != null);
                  if (themeTemplate) {
                    String themePropertyValue = themePropertyParameter.getValue();
                    // A leading "@" in the theme reference is removed before it is compared with
                    // the current theme, e.g. "@ut" matches the current theme "ut".
                    if (themePropertyValue.indexOf("@") == 0) {
                      themePropertyValue = themePropertyValue.substring(1);
                    }
                    // only theme templates of the current theme are offered
                    if (appCtx.getCurrentTheme() == null || !appCtx.getCurrentTheme().equals(themePropertyValue)) {
                      continue; 
                    }
                  }
                      
                  // The key prefix tells theme templates, application template components and
                  // plain application plugins apart, e.g. "plugin/" plus the external identifier.
                  String prefix = themeTemplate ? 
                                "themeTemplateComponent/" :
                                isTemplateComponent ? "appTemplateComponent/" : "plugin/";
                  String key = prefix + currComponentPluginChildren.getExternalIdentifier();
                  pluginsFound.put(key, currComponentPluginChildren);
                  pluginsChildrenMap.put(key, componentChildrenMap);
                  nativePluginMap.put(key, false);
                  centralThemeMap.put(key, false);
                  pluginTypeMap.put(key, pt);
                }
              }
            }

            if (pluginsLoader.getPluginTypesMap().get(pt) != null) {
              for (String key : pluginsLoader.getPluginTypesMap().get(pt).keySet()) {
                pluginsFound.put(key, pluginsLoader.getPluginTypesMap().get(pt).get(key));
                pluginsChildrenMap.put(key, pluginsLoader.getPluginsChildren());
                centralThemeMap.put(key, false);
                nativePluginMap.put(key, true);
                pluginTypeMap.put(key, pt);
              }
            }
          }
        }
        Map<String, String> pluginNameMap = null;
        Map<String, String> pluginHelpTextMap = null;
        // Label and help maps are replaced only when the plugin defines them. A plugin without
        // them reuses the maps built for the previous entry in iteration order.
        for (Map.Entry<String, Component> entry : pluginsFound.entrySet()) {
          ComponentParameter labelPropertyParam =
                  (ComponentParameter) entry.getValue().getParameters().get(labelPropertyId);
          ComponentParameter helpTextPropertyParam =
                  (ComponentParameter) entry.getValue().getParameters().get(helpTextPropertyId);
          if (labelPropertyParam != null && labelPropertyParam.getValue() != null) {
            pluginNameMap = new HashMap<String, String>();
            pluginNameMap.put("en", labelPropertyParam.getValue());
          }
          if (helpTextPropertyParam != null && helpTextPropertyParam.getValue() != null) {
            pluginHelpTextMap = new HashMap<String, String>();
            pluginHelpTextMap.put("en", helpTextPropertyParam.getValue());
          }
          suggestions.add(
            new APEXLangSuggestion(
              APEXLangSuggestion.SuggestionType.VALUE, entry.getKey(), pluginNameMap, pluginHelpTextMap, null));
        }
        suggestions.sort(Comparator.comparing(APEXLangSuggestion::getValue));

        // The user's value is looked up by the full prefixed key. On a match the plugin is
        // attached and its default values are applied to the component at once.
        Component componentFound = pluginsFound.get(pluginName);
        if (componentFound != null) {
          component.setComponentPlugin(
              new ComponentPlugin(
                  componentFound,
                  pluginsChildrenMap.get(pluginName),
                  component.getComponentType().getPlugin(),
                  pluginTypeMap.get(pluginName),
                  metametadata,
                  nativePluginMap.get(pluginName),
                  centralThemeMap.get(pluginName)));
          addDefaltToCurrentComponent(component);
          addDefaultValuesForPlugin(component);
        }
        if (component.getComponentType().getPlugin() == null ||
                component.getComponentType().getPlugin().getPropertyId() == propertyId) {
          throw new APEXLangException("invalid plugin type");
        }
        ComponentPlugin pluginFound = component.getComponentPlugin();
        // When nothing matches, the error lists every valid key and carries the sorted
        // suggestions; processing still continues with the unresolved value.
        if (pluginFound == null) {
          String validPlugins = "Valid plugins are: \n";
          if (pluginsFound != null) {
            for (String validPluginName : pluginsFound.keySet()) {
              validPlugins = validPlugins + validPluginName + "\n";
            }
          }

          errors.add(
                  new APEXLangSyntaxError(
                          rawParameter.getLine(),
                          rawParameter.getColumn(),
                          "Plugin not found for " + componentType.getName().getSingular() + " component: " + value + "\n" + validPlugins,
                          rawParameter.getStart(),
                          "",
                          rawParameter.getStart(),
                          rawParameter.getEnd(),
                          filename,
                          APEXLangSyntaxError.ErrorType.PLUGIN_NOT_FOUND,
                          suggestions));
        } else {
          // After a successful match the stored value becomes the plugin's own name instead of the
          // prefixed key.
          value = pluginFound.getName();
        }
      }

      // Array syntax requires a multi-value delimiter from the property or its type. Without one
      // the parameter is rejected and counted as handled.
      if (rawParameter.isArray() && multivalueDelimiter == null) {
        errors.add(
            new APEXLangSyntaxError(
                rawParameter.getLine(),
                rawParameter.getColumn(),
                "Property: " + rawParameter.getKey() + ", does not support Arrays",
                rawParameter.getStart(),
                rawParameter.getKey(),
                rawParameter.getStart(),
                rawParameter.getEnd(),
                filename,
                APEXLangSyntaxError.ErrorType.INVALID_PROPERTY,
                null));
        return true;
      }
      APEXLangDataType data =
          APEXLangDataTypeFactory.createDataType(
              value,
              propertyType.getDataType(),
              yesValue,
              noValue,
              dataType,
              rawParameter.isArray(),
              multivalueDelimiter);
      // Trimming applies only to plain strings and only when the property type asks for it; arrays
      // and other types keep their whitespace.
      if (value != null && data instanceof APEXLangStringDataType){
        if(Boolean.TRUE.equals(propertyType.getTrimValue())){
          APEXLangStringDataType dt = (APEXLangStringDataType)data;
          dt.setData(dt.getData().trim());
        }
      }

      // Component LOV values are references that are validated inside the reference block further
      // down, after the "!" and "@" handling, so the generic validation is skipped here for them.
      if (property.getLov() == null ||
              property.getLov().getType() != LOV.LOVType.COMPONENT) {
        data.validate(property, propertyType);
      }

      // The key and value offsets are taken from the raw token text so the parameter keeps
      // separate source ranges for the key and the value. If the token does not match the pattern,
      // both offsets stay 0 and those ranges start at the parameter's start.
      String tokenString = rawParameter.getToken().getText();
      Matcher m = KEY_VALUE_REGEX.matcher(tokenString);
      int keyEndOffset = 0;
      int valueStartOffset = 0;
      if (m.matches()) {
        keyEndOffset = m.end(1);
        valueStartOffset = m.start(2);
      }

      ComponentParameter componentParameter =
          new ComponentParameter(
              currComponent,
              data,
              rawParameter.getStart(),
              rawParameter.getStart() + keyEndOffset,
              rawParameter.getStart() + valueStartOffset,
              rawParameter.getEnd() + 1,
              rawParameter.getLine(),
              rawParameter.getColumn(),
              true,
              implicitGroup,
              property,
              pluginParameter,
              false,
              componentProperty,
              suggestions,
              isMultilineFile
          );

      if (property.getLov() != null &&
              property.getLov().getType() == LOV.LOVType.COMPONENT) {
        ComponentType.LOVScope lovScope =
                (componentProperty.getLov() != null) ? componentProperty.getLov().getScope() : null;
        try {
          if (!(data instanceof APEXLangStringDataType)) {
            // only string values can be references
            throw new Exception("Invalid reference: " + value);
          }
          suggestions = new ArrayList<>();
          APEXLangStringDataType stringData = (APEXLangStringDataType) data;
          String ref = value;
          boolean notFlag = false;
          boolean supportsNotFlag = false;
          // The "!" prefix is stripped from the reference only when the LOV allows negation;
          // otherwise "!" stays part of the value and the lookup below fails on it.
          if (property.getLov().isNotSupported()) {
            supportsNotFlag = true;
            if (ref.startsWith("!")) {
              notFlag = true;
              ref = ref.substring(1);
            }
          }

          Map<String, Location> availableReferences =
              getAvailableReferenceLocations(property, componentProperty, component, appCtx);
          Map<String, String> staticValues = new HashMap<>();
          if (property.getLov().getValues() != null) {
            for (LOVValue lovValue : property.getLov().getValues()) {
              staticValues.put(lovValue.getName(), lovValue.getR());
            }
            suggestions.addAll(
                APEXLangSuggestion.fromStrings(
                    staticValues.keySet(), APEXLangSuggestion.SuggestionType.VALUE));
          }
          if (availableReferences != null) {
            suggestions.addAll(
                APEXLangSuggestion.fromStrings(
                    availableReferences.keySet(), APEXLangSuggestion.SuggestionType.VALUE));
          }
          if (suggestions.size() > 0) {
            componentParameter.setSuggestions(suggestions);
          }
          data.validate(property, propertyType);

          // Values without "@" are resolved against the static LOV names and replaced by their
          // stored return value; a name that is not listed fails with "Value not found".
          if (!ref.startsWith("@") && property.getLov().getValues() != null) {
            // static values for the current component type
            if (staticValues.get(ref) == null) {
              throw new Exception("Value not found: " + ref);
            }
            stringData.setData(staticValues.get(ref));
            stringData.setSupportsNotFlag(supportsNotFlag);
          } else {
            // The leading "@" is dropped before splitting, so "@comp" gives one chunk,
            // "@type/comp" gives two (an enumeration reference) and "@ws/app/comp" gives three (an
            // external reference into another application).
            String[] chunks = ref.substring(1).split("/");
            // With one or two chunks the last chunk is the referenced component id, e.g.
            // "@pages/10" yields componentId "10", and the reference is looked up by the full text
            // including "@".
            if (chunks.length > 0 && chunks.length < 3) {
              String componentId = chunks[chunks.length - 1];
              Location referencedLocation = availableReferences.get(ref);
              if (referencedLocation == null) {
                // On the final pass a missing reference is reported as an error, while on earlier
                // passes the method returns false so the parameter is retried after more
                // components have been registered and can be referenced.
                if (finalPass) {
                  getAvailableReferenceLocations(
                      property, componentParameter.getComponentProperty(), component, appCtx);
                  throw new Exception("Reference not found: " + ref);
                } else {
                  return false;
                }
              }
              componentParameter.setData(
                  new APEXLangReferenceDataType(
                      componentId,
                      referencedLocation.getComponent(),
                      "",
                      stringData,
                      chunks.length == 2, // enumeration
                      supportsNotFlag,
                      notFlag));

            } else if (chunks.length == 3) {
              // Three-part references point outside the current application, so they are accepted
              // only for properties whose LOV scope is workspace or instance; any other scope
              // falls through to an error.
              if (ComponentType.LOVScope.WORKSPACE.equals(lovScope)
                  || ComponentType.LOVScope.INSTANCE.equals(lovScope)) {
                String refAppId = chunks[1];
                // the referenced application ID must be numeric unless it names a central theme
                if (!centralThemes.containsKey(refAppId) && !refAppId.matches("\\d+")) {
                  errors.add(
                      new APEXLangSyntaxError(
                          componentParameter.getLine(),
                          componentParameter.getColumn(),
                          "Subscribed to application ID should be numeric",
                          componentParameter.getValueRange().getStart(),
                          refAppId,
                          componentParameter.getValueRange().getStart(),
                          componentParameter.getValueRange().getEnd(),
                          component.getFilename(),
                          APEXLangSyntaxError.ErrorType.INVALID_PROPERTY,
                          null));
                }

                // External references carry no resolved component, only the component id from the
                // third chunk and the application id from the second chunk.
                componentParameter.setData(
                    new APEXLangReferenceDataType(
                        chunks[2],
                        null,
                        refAppId,
                        stringData,
                        false, // enumeration
                        supportsNotFlag,
                        notFlag));

              } else {
                throw new Exception(
                    "External reference not supported property with scope " + lovScope);
              }
            } else {
              throw new Exception("Invalid reference: " + ref);
            }
          }
        } catch (Exception e) {
          // Every failure inside reference resolution is reported against this parameter. A
          // validation exception keeps its own error type, and anything else counts as
          // reference-not-found. The parameter is still added below.
          APEXLangSyntaxError.ErrorType errorType =
              APEXLangSyntaxError.ErrorType.REFERENCE_NOT_FOUND;
          if (e instanceof APEXLangValidationException) {
            errorType = ((APEXLangValidationException) e).getErrorType();
          }
          errors.add(
              new APEXLangSyntaxError(
                  componentParameter.getLine(),
                  componentParameter.getColumn(),
                  e.getMessage(),
                  componentParameter.getRange().getStart(),
                  "",
                  componentParameter.getRange().getStart(),
                  componentParameter.getRange().getEnd(),
                  component.getFilename(),
                  errorType,
                  suggestions));
        }
      }

      // Deprecated values are listed here. A value that matches any of them is kept with a
      // deprecation warning; otherwise the property is treated as deprecated with a disallowed
      // value and is not added. For arrays one matching element is enough.
      String[] showForValuesList = property.getDeprecatedValues();
      if (showForValuesList != null && showForValuesList.length != 0) {
        boolean isVisible = false;
        Set<String> showForValuesSet = new HashSet<String>(Arrays.asList(showForValuesList));
        if (data instanceof APEXLangArrayDataType) {
          for (APEXLangDataType currData : ((APEXLangArrayDataType) data).getData()) {
            if (APEXLangCompilerUtils.shouldShowValue(showForValuesSet, currData.toString())) {
              isVisible = true;
              break;
            }
          }
        } else {
          isVisible = APEXLangCompilerUtils.shouldShowValue(showForValuesSet, data.toString());
        }
        if (isVisible == true) {
          warnings.add(
              APEXLangWarning.createPropertyDeprecationWarning(
                  componentParameter, property.getName()));
          // The parameter goes to the component that owns the matched property, which may be a
          // related component rather than the one being compiled.
          currComponent.addParameter(propertyId, componentParameter);
        } else {
          errors.add(
              new APEXLangSyntaxError(
                  componentParameter.getLine(),
                  componentParameter.getColumn(),
                  "Property " + property.getName() + " is deprecated with a not allowed value.",
                  componentParameter.getColumn(),
                  property.getName(),
                  componentParameter.getRange().getStart(),
                  componentParameter.getRange().getEnd(),
                  componentParameter.getComponent().getFilename(),
                  APEXLangSyntaxError.ErrorType.DEPRECATED_PROPERTY_ERROR,
                  null));
        }
        // Deprecated properties always return here, so the plain add below runs only for
        // properties without deprecated values.
        return true;
      }
      currComponent.addParameter(propertyId, componentParameter);
    } catch (APEXLangValidationException x) {
      errors.add(
          APEXLangSyntaxError.buildError(
              x.getMessage(), x.getErrorType(), rawParameter, filename, suggestions));
    } catch (APEXLangException x) {
      errors.add(
          APEXLangSyntaxError.buildError(
              x.getMessage(),
              APEXLangSyntaxError.ErrorType.INVALID_PROPERTY,
              rawParameter,
              filename,
              suggestions));
    }

    return true;
  }

}
