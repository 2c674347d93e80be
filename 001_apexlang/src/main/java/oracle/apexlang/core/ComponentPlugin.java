/*
 * Builds a compile-time view of one plugin-defining component from its component tree and the
 * plugin settings in the metametadata. The constructor first reads, for any component, the
 * standard-attribute features, the is-required flags of standard attributes and the internal name.
 * For components of the plugin component type it then sorts first-generation children into action
 * templates, action positions and custom attributes. Each custom attribute becomes a Property plus
 * a ComponentProperty carrying depending-on rules and an API parameter. Depending-on conditions
 * are then linked to sibling attributes by static id, and conditional features are merged in.
 * After that the object is only read through getters, and getCustomAttributes filters the prebuilt
 * list by the scopes whose rules hold for a given component.
 */
package oracle.apexlang.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import oracle.apexlang.metametadata.ComponentType;
import oracle.apexlang.metametadata.Group;
import oracle.apexlang.metametadata.LOV;
import oracle.apexlang.metametadata.LOVValue;
import oracle.apexlang.metametadata.Metametadata;
import oracle.apexlang.metametadata.Plugins;
import oracle.apexlang.metametadata.Property;

/**
 * Wrapping component which has defined:
 * <gen:plugins channel="xxx" componentTypeId="componentTypeId_18" internalName="CHART_JS"
 * pluginTypeId="t_PluginType">.
 */
public class ComponentPlugin
{
  /**
   * Reports metametadata values whose data is not the expected boolean type; those values are
   * skipped or read as false rather than failing the build.
   */
  private static final Logger LOGGER = Logger.getLogger ( ComponentPlugin.class.getName () );

  /**
   * Value of the plugin's internal-name property, or an empty string when the component lacks it;
   * getName prefixes it.
   */
  private String internalName;

  /**
   * Component defining plug-in. Component type is defined in metametadata <plugins> tag
   */
  private Component plugin;

  /**
   * Features read from the standard attribute properties of the plugin component
   */
  private Set<String> features;

  /**
   * Maps each custom attribute scope name to the depending-on rule that decides whether the scope
   * applies to a given component; set to an empty map in the constructor when null is passed.
   */
  private Map<String, ComponentType.DependingOn> customAttributesScopes;

  /**
   * Kept so getCustomAttributes and the custom attribute filter can evaluate rules after
   * construction.
   */
  private Metametadata metametadata;

  /**
   * Feature definitions of the plugin component's type, each with a condition; only those whose
   * condition holds for the plugin reach allFeatures.
   */
  private ComponentType.Feature[] conditionalFeatures;

  /**
   * Features of the plugin component merged with the conditional features whose condition holds
   */
  private Set<String> allFeatures;

  /**
   * All children components of attribution plugins. This is not only first generation children. It contains all generation
   */
  private Map<Component, List<Component>> allPluginsTreeGenealogy;

  /**
   * Template for API expressions of custom attributes; placeholders in it are filled per attribute
   * by getApiParameter.
   */
  private ComponentType.Plugin.APIExpression apiExpression;

  /**
   * List of custom attributes.
   */
  private List<CustomAttribute> customAttributes;

  /**
   * List of all supported action templates. Map template name to component defining action template
   */
  private Map<String, Component> actionTemplates;

  /**
   * List of all supported action positions. Map position name to component defining position
   */
  private Map<String, Component> actionPositions;

  /**
   * Is-required flags of standard attributes, keyed by component external identifier
   */
  private Map<String, Boolean> stdAttributesIsRequired;

  /**
   * Chooses the NATIVE_ prefix in getName and keeps raw group ids in
   * getGroupNameValueFromComponent.
   */
  private boolean nativePlugin;

  /**
   * True only when pluginType is exactly "TEMPLATE COMPONENT"; selects the TMPL_ prefix in
   * getName.
   */
  private boolean templatePlugin;

  private boolean isCentral;

  /**
   * Left null when the component is not of the plugin component type, because the constructor
   * returns before assigning it.
   */
  private String pluginType;

  public boolean isCentral ()
  {
    return isCentral;
  }

  public Map<Component, List<Component>> getAllPluginsTreeGenealogy ()
  {
    return allPluginsTreeGenealogy;
  }

  /**
   * Resolves the API expression before delegating, so the private constructor receives a ready
   * expression instead of the raw plugin type definition.
   */
  public ComponentPlugin ( Component pluginComponent, Map<Component, List<Component>> pluginChildrenComponentMap,
                           ComponentType.Plugin pluginComponentType, String pluginType, Metametadata metametadata, boolean nativePlugin,
                           boolean isCentral )
  {
    this ( pluginComponent, getPluginAPIExpression ( pluginComponentType, metametadata ), pluginChildrenComponentMap, metametadata,
        nativePlugin, pluginType, pluginComponentType.getComponentTypeName (), pluginComponentType.getAttributeScopes (),
        isCentral );
  }

  /**
   * Prefers the API expression of the component type that the plugin type references through its
   * component type id, provided that type exists and defines plugin API settings. Otherwise it
   * falls back to the plugin type's own API definition, and returns null when neither has one.
   */
  private static ComponentType.Plugin.APIExpression getPluginAPIExpression ( ComponentType.Plugin pluginComponentType, Metametadata metametadata )
  {
    if ( pluginComponentType.getComponentTypeId () != null )
    {
      ComponentType componentType = metametadata.getComponentTypes ().get ( pluginComponentType.getComponentTypeId () );

      if ( componentType != null && componentType.getPlugin () != null && componentType.getPlugin ().getApi () != null )
      {
        return componentType.getPlugin ().getApi ().getExpression ();
      }

    }
    return pluginComponentType.getApi () != null ? pluginComponentType.getApi ().getExpression () : null;
  }

  /**
   * Order matters here: features, is-required flags and internal name are computed for every
   * component, while everything after the type check is only built for components of the plugin
   * component type. For other components, the fields assigned after that check (plugin type, tree,
   * API expression, action maps, custom attributes, allFeatures) stay null.
   */
  private ComponentPlugin ( Component plugin, ComponentType.Plugin.APIExpression apiExpression,
                            Map<Component, List<Component>> allPluginsTreeGenealogy, Metametadata metametadata, boolean nativePlugin,
                            String pluginType, String componentTypeName, Map<String, ComponentType.DependingOn> customAttributeScopes,
                            boolean isCentral )
  {
    this.plugin = plugin;
    this.metametadata = metametadata;
    // Assumes the plugin's type id is registered in the metametadata component types; the features
    // array itself may be null and is checked before use.
    this.conditionalFeatures = metametadata.getComponentTypes ().get ( plugin.getTypeId () ).getFeatures ();
    this.features = getFeatures ( plugin, metametadata );
    this.isCentral = isCentral;
    Plugins plugins = metametadata.getPlugins ();
    // Is-required flags are extracted only when the metametadata defines standard attributes with
    // an is-required property id; otherwise the field stays null and the getter returns an empty
    // map.
    if ( plugins.getStdAttributes () != null && plugins.getStdAttributes ().getIsRequiredPropertyId () != null )
    {
      stdAttributesIsRequired = extractStdAttributesIsRequired ( plugin, allPluginsTreeGenealogy,
          plugins.getStdAttributes ().getComponentTypeId (), plugins.getStdAttributes ().getIsRequiredPropertyId () );
    }
    this.internalName = getInternalName ( this.plugin, metametadata );
    this.nativePlugin = nativePlugin;

    // Components whose type differs from the configured plugin component type stop here with only
    // the basic fields filled.
    if ( !plugin.getTypeId ().equals ( plugins.getComponentTypeId () ) )
    {
      return;
    }

    this.pluginType = pluginType;

    this.allPluginsTreeGenealogy = allPluginsTreeGenealogy;

    this.apiExpression = apiExpression;

    this.templatePlugin = this.pluginType.equals ( "TEMPLATE COMPONENT" );

    // Only first-generation children are used for action templates, positions and custom
    // attributes; a plugin without children gets an empty list so the scans below produce empty
    // results.
    List<Component> pluginComponentFirstGenChildren = allPluginsTreeGenealogy.get ( this.plugin );

    if ( pluginComponentFirstGenChildren == null )
    {
      pluginComponentFirstGenChildren = List.of ();
    }

    this.actionTemplates = getActionTemplates ( pluginComponentFirstGenChildren, metametadata );
    this.actionPositions = getActionPositions ( pluginComponentFirstGenChildren, metametadata );
    this.customAttributesScopes = customAttributeScopes;
    // Refers to the field, not the parameter; replacing null with an empty map lets the scope list
    // below and getCustomAttributes work with no scopes, which filters out every custom attribute.
    if ( customAttributesScopes == null )
    {
      customAttributesScopes = new HashMap<> ();
    }

    // Snapshot of the scope names, used to keep only attributes whose scope is supported; an
    // attribute lacking a scope property has scope "" and passes only when "" is a key.
    List<String> customAttributesScopesList = Arrays.asList ( customAttributesScopes.keySet ().toArray ( new String[0] ) );

    // Load custom attributes
    this.customAttributes = pluginComponentFirstGenChildren.stream ()
        // which are first gen children and of type custom attributes
        .filter ( component -> component.getTypeId ().equals ( plugins.getCustomAttributes ().getComponentTypeId () ) )
        // which scope is supported by this format
        .filter ( component -> customAttributesScopesList.contains ( findScopeForCustomAttribute ( component, plugins ) ) )
        // which supports required component
        .filter ( component ->
        {
          // Stays true while none of the component-type properties is present, so an attribute
          // that names no component types applies to every type. Once any such property exists,
          // the attribute is kept only if one value, from an array or a single value, equals
          // componentTypeName. For example, values [A, B] with componentTypeName B keep the
          // attribute, while C drops it.
          boolean doesntHaveSupportedComponents = true;
          for ( String componentTypePropertyId : this.metametadata.getPlugins ().getCustomAttributes ()
              .getComponentTypePropertyIds () )
          {
            ComponentParameter supportedComponentTypesProperty = component.getParameters ().get ( componentTypePropertyId );

            if ( supportedComponentTypesProperty != null )
            {
              doesntHaveSupportedComponents = false;

              if ( supportedComponentTypesProperty.getData () instanceof APEXLangArrayDataType )
              {
                APEXLangArrayDataType supportedComponentTypes = ( APEXLangArrayDataType ) supportedComponentTypesProperty.getData ();
                for ( APEXLangDataType supportedComponentType : supportedComponentTypes.getData () )
                {
                  if ( componentTypeName != null && componentTypeName.equals ( supportedComponentType.toString () ) )
                  {
                    return true;
                  }
                }
              }
              else
              {
                if ( componentTypeName != null && componentTypeName.equals ( supportedComponentTypesProperty.getValue () ) )
                {
                  return true;
                }
              }
            }
          }
          return doesntHaveSupportedComponents;
        } )
        // Convert to CustomAttribute objects
        .map ( customAttributeComponent -> createCustomAttributeFromComponent ( plugins, metametadata, apiExpression,
            customAttributeComponent, allPluginsTreeGenealogy ) ).toList ();

    // Resolve the first dependingOn condition to the static id of the referenced custom attribute
    for ( CustomAttribute customAttribute : customAttributes )
    {
      if ( customAttribute.getComponentProperty ().getDependingOn () != null
          && customAttribute.getComponentProperty ().getDependingOn ().getConditions ().length > 0 )
      {
        String customAttributeName = customAttribute.getComponentProperty ().getDependingOn ().getConditions ()[0].getPropertyName ();
        for ( CustomAttribute customAttributeDependingOn : customAttributes )
        {
          // The reference is recomputed for each candidate, but the result is the same in every
          // pass because it depends only on customAttributeName.
          String nameReference = customAttributeName;
          int referenceIndex = nameReference.indexOf ( "@" );
          if ( referenceIndex >= 0 )
          {
            nameReference = nameReference.substring ( referenceIndex + 1 );
          }

          if ( customAttributeDependingOn.getStaticId ().equals ( nameReference ) )
          {
            customAttribute.getComponentProperty ().getDependingOn ().getConditions ()[0].setPluginAttributeStaticId ( nameReference );
            break;
          }
        }
      }
    }

    // Merge features of component with conditional features whose condition holds
    allFeatures = new HashSet<> ();
    allFeatures.addAll ( this.features );
    if ( this.conditionalFeatures != null )
    {
      for ( ComponentType.Feature conditional : this.conditionalFeatures )
      {
        if ( APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule ( plugin, conditional.getCondition (), this.metametadata ) )
        {
          allFeatures.add ( conditional.getName () );
        }
      }
    }
  }

  /**
   * Indexes children of the action-position component type by the value of their name property;
   * children without that property are skipped, and when two children share a name the later one
   * replaces the earlier.
   */
  private Map<String, Component> getActionPositions ( List<Component> pluginChildren, Metametadata metametadata )
  {
    Map<String, Component> actionPositions = new HashMap<> ();

    String actionPositionComponentTypeId = metametadata.getPlugins ().getActionPositions ().getComponentTypeId ();

    String actionPositionsNamePropertyId = metametadata.getPlugins ().getActionPositions ().getApexLangNamePropertyId ();

    for ( Component children : pluginChildren )
    {
      if ( children.getTypeId ().equals ( actionPositionComponentTypeId ) )
      {
        ComponentParameter actionPositionIdentifier = children.getParameters ().get ( actionPositionsNamePropertyId );
        if ( actionPositionIdentifier != null )
        {
          actionPositions.put ( actionPositionIdentifier.getValue (), children );
        }
      }
    }

    return actionPositions;
  }

  /**
   * Extract standard attribute mandatory mapping for plugin features and custom attributes.
   * Pair component external identifier to boolean value.
   * Key is value from component external identifier.
   * Value is value is-required from standard attribute component.
   */
  private Map<String, Boolean> extractStdAttributesIsRequired ( Component plugin, Map<Component, List<Component>> allPluginsTreeGenealogy,
                                                                String stdComponentTypeId, String stdComponentTypeIsRequiredId )
  {
    if ( stdComponentTypeId == null || stdComponentTypeIsRequiredId == null )
    {
      return null;
    }

    List<Component> allChildren = allPluginsTreeGenealogy.get ( plugin );
    if ( allChildren == null )
    {
      return null;
    }

    Map<String, Boolean> stdAttributesIsRequiredProcessed = new HashMap<> ();
    for ( Component component : allChildren )
    {
      if ( stdComponentTypeId.equals ( component.getTypeId () ) )
      {
        ComponentParameter stdComponentTypeIsRequiredParameter = component.getParameters ().get ( stdComponentTypeIsRequiredId );
        if ( stdComponentTypeIsRequiredParameter != null )
        {
          if ( stdComponentTypeIsRequiredParameter.getData () instanceof APEXLangBooleanDataType )
          {
            APEXLangBooleanDataType stdComponentTypeIsRequiredBoolean = ( APEXLangBooleanDataType ) stdComponentTypeIsRequiredParameter
                .getData ();
            String identifier = component.getExternalIdentifier ();
            if ( identifier == null || identifier.isBlank () )
            {
              identifier = component.getTypeId ();
            }

            stdAttributesIsRequiredProcessed.put ( identifier, stdComponentTypeIsRequiredBoolean.booleanValue () );
          }
          else
          {
            LOGGER.warning (
                "Metametadata error with casting standard attribute is required to boolean for component: " + component.getExternalIdentifier () );
          }
        }
      }
    }

    return stdAttributesIsRequiredProcessed.isEmpty () ? null : Map.copyOf ( stdAttributesIsRequiredProcessed );
  }

  /**
   * Looks up the position by its name and returns that component's features; an unknown position
   * yields an immutable empty set.
   */
  public Set<String> getFeaturesActionPosition ( String actionPosition, Metametadata metametadata )
  {
    Component actionPositionComponent = this.actionPositions.get ( actionPosition );
    if ( actionPositionComponent != null )
    {
      return actionPositionComponent.getFeatures ( metametadata );
    }
    return Set.of ();
  }

  /**
   * Same lookup as for positions, applied to the action-template map.
   */
  public Set<String> getFeaturesActionTemplates ( String actionTemplate, Metametadata metametadata )
  {
    Component actionTemplateComponent = this.actionTemplates.get ( actionTemplate );
    if ( actionTemplateComponent != null )
    {
      return actionTemplateComponent.getFeatures ( metametadata );
    }
    return Set.of ();
  }

  /**
   * Mirrors getActionPositions with the action-template type and name property: missing names are
   * skipped and duplicate names keep the last child.
   */
  private Map<String, Component> getActionTemplates ( List<Component> pluginChildren, Metametadata metametadata )
  {
    Map<String, Component> actionTemplates = new HashMap<> ();

    String actionTemplateComponentTypeId = metametadata.getPlugins ().getActionTemplates ().getComponentTypeId ();

    String actionTemplatesNamePropertyId = metametadata.getPlugins ().getActionTemplates ().getApexLangNamePropertyId ();

    for ( Component children : pluginChildren )
    {
      if ( children.getTypeId ().equals ( actionTemplateComponentTypeId ) )
      {
        ComponentParameter actionTemplateIdentifier = children.getParameters ().get ( actionTemplatesNamePropertyId );
        if ( actionTemplateIdentifier != null )
        {
          actionTemplates.put ( actionTemplateIdentifier.getValue (), children );
        }
      }
    }

    return actionTemplates;
  }

  public Component getPlugin ()
  {
    return plugin;
  }

  /**
   * Native takes precedence over template, so a native template plugin is still named NATIVE_; for
   * example internal name CHART_JS gives PLUGIN_CHART_JS for a plain plugin, and an absent
   * internal name gives just the prefix.
   */
  public String getName ()
  {
    if ( nativePlugin )
    {
      return "NATIVE_" + internalName;
    }

    if ( isTemplatePlugin () )
    {
      return "TMPL_" + internalName;
    }

    return "PLUGIN_" + internalName;
  }

  /**
   * Returns the empty string instead of null, so getName never concatenates "null".
   */
  private String getInternalName ( Component plugin, Metametadata metametadata )
  {
    ComponentParameter internalNameParameter = plugin.getParameters ().get ( metametadata.getPlugins ().getInternalNamePropertyId () );
    return internalNameParameter != null ? internalNameParameter.getValue () : "";
  }

  /**
   * Returns the key-set view of the internal map, so it reflects the map rather than a copy.
   */
  public Set<String> getActionTemplates ()
  {
    return this.actionTemplates.keySet ();
  }

  public Set<String> getActionPositions ()
  {
    return this.actionPositions.keySet ();
  }

  /**
   * Collects every configured standard-attribute property present on the plugin. An array value
   * adds each element's text and a scalar adds its own text, so properties holding [A, B] and C
   * give the set {A, B, C}. Absent properties add nothing.
   */
  private Set<String> getFeatures ( Component plugin, Metametadata metametadata )
  {
    Plugins plugins = metametadata.getPlugins ();

    String[] stdAttributesPropertyIds = plugins.getStdAttributesPropertyIds ();

    Set<String> featuresList = new HashSet<> ();

    for ( String stdAttributePropertyId : stdAttributesPropertyIds )
    {
      ComponentParameter attributeParameter = plugin.getParameters ().get ( stdAttributePropertyId );
      if ( attributeParameter != null )
      {
        if ( attributeParameter.getData () instanceof APEXLangArrayDataType )
        {
          APEXLangArrayDataType dataArray = ( APEXLangArrayDataType ) attributeParameter.getData ();

          APEXLangDataType[] list = dataArray.getData ();
          for ( APEXLangDataType data : list )
          {
            String value = data.toString ();
            featuresList.add ( value );
          }
        }
        else
        {
          String value = attributeParameter.getData ().toString ();
          featuresList.add ( value );
        }
      }
    }

    return featuresList;
  }

  public String getPluginType ()
  {
    return pluginType;
  }

  /**
   * The argument is not used; the set returned is the merged one computed in the constructor, so
   * it includes conditional features whose condition held at construction time.
   */
  public Set<String> getFeatures ( Metametadata metametadata )
  {
    return allFeatures;
  }

  /**
   * Chooses a template by the attribute's type, defaulting to "TEXT" when the type property is
   * absent, then builds the Property, group, static id and API parameter from it. The group name
   * is set on the Property before getComponentProperty copies it. The attribute number is padded
   * to two digits for the API expression, so 3 becomes "03" while 12 and 105 are unchanged.
   */
  private CustomAttribute createCustomAttributeFromComponent ( Plugins plugins, Metametadata metametadata,
                                                               ComponentType.Plugin.APIExpression apiExpression, Component customAttributeComponent,
                                                               Map<Component, List<Component>> pluginsChildren )
  {

    String attributeType;
    String propertyTypePropertyId = plugins.getCustomAttributes ().getTypePropertyId ();
    ComponentParameter propertyTypeParameter = customAttributeComponent.getParameters ().get ( propertyTypePropertyId );
    attributeType = propertyTypeParameter != null ? propertyTypeParameter.getValue () : "TEXT";
    Plugins.Template propertyTemplate = plugins.getCustomAttributes ().getTemplates ().get ( attributeType );

    Integer attribute = getAttributeValueFromComponent ( customAttributeComponent, plugins );
    String name = getNameValueFromComponent ( customAttributeComponent, propertyTemplate );
    String groupName = getGroupNameValueFromComponent ( customAttributeComponent, propertyTemplate, metametadata );
    Property property = getPropertyValueFromComponent ( customAttributeComponent, propertyTemplate, plugins, pluginsChildren );
    property.setGroupName ( groupName );
    String staticId = getStaticIdValueFromComponent ( customAttributeComponent, plugins );
    String attributeNo = "" + attribute;
    if ( attributeNo.length () == 1 )
    {
      attributeNo = "0" + attributeNo;
    }

    ComponentType.ApiParameter apiParameter = getApiParameter ( staticId, attributeNo, propertyTemplate, apiExpression );
    ComponentType.ComponentProperty componentProperty = getComponentProperty ( customAttributeComponent, propertyTemplate, groupName,
        apiParameter, property );
    String scope = findScopeForCustomAttribute ( customAttributeComponent, plugins );
    return new CustomAttribute ( attribute, name, "", groupName, property.getName (), staticId, property, componentProperty, scope );
  }

  /**
   * An attribute without a scope property gets "", which matches only a scope literally named "".
   */
  private static String findScopeForCustomAttribute ( Component customAttributeComponent, Plugins plugins )
  {
    ComponentParameter scopeParameter = customAttributeComponent.getParameters ().get ( plugins.getCustomAttributes ().getScopePropertyId () );
    return scopeParameter != null ? scopeParameter.getValue () : "";
  }

  /**
   * Required only when the Property has no deprecated values and the template or the component
   * marks it required; a deprecated-value list forces not-required.
   */
  private ComponentType.ComponentProperty getComponentProperty ( Component customAttributeComponent, Plugins.Template propertyTemplate,
                                                                 String groupName, ComponentType.ApiParameter apiParameter, Property property )
  {
    ComponentType.ComponentProperty componentProperty = new ComponentType.ComponentProperty ();
    componentProperty.setPropertyName ( property.getName () );
    componentProperty.setGroupName ( property.getGroupName () );
    componentProperty.setIsRequired (
        ( property.getDeprecatedValues () == null || property.getDeprecatedValues ().length == 0 ) && isRequiredValueFromComponent (
            customAttributeComponent, propertyTemplate ) );
    componentProperty.setDefaultValue ( getDefaultValueFromComponent ( customAttributeComponent, propertyTemplate ) );
    componentProperty.setDependingOn ( getDependingOnValueFromComponent ( customAttributeComponent, propertyTemplate, groupName ) );
    componentProperty.setApiParameter ( apiParameter );
    return componentProperty;
  }

  /**
   * Builds one condition per template depending-on definition, but only when the component sets
   * that definition's id property. Value, type, values and has-to-exist are copied when present;
   * the type text must name a ConditionType constant, or valueOf throws. Has-to-exist is true only
   * for exactly "Y". With no conditions null is returned, otherwise a single wrapper that joins
   * them with AND, which the constructor later inspects at index 0.
   */
  private ComponentType.DependingOn getDependingOnValueFromComponent ( Component customAttributeComponent, Plugins.Template propertyTemplate,
                                                                       String groupName )
  {

    ArrayList<ComponentType.DependingOn> dependingOnList = new ArrayList<> ();

    for ( Plugins.Template.ComponentProperty.ComponentPropertyDependingOn componentPropertyDependingOn : propertyTemplate
        .getComponentProperty ()
        .getDependingOn () )
    {
      ComponentParameter dependingOnPropertyId = customAttributeComponent.getParameters ().get ( componentPropertyDependingOn.getId ().getPropertyId () );
      ComponentParameter dependingOnType = customAttributeComponent.getParameters ().get ( componentPropertyDependingOn.getType ().getPropertyId () );
      ComponentParameter dependingOnValue = customAttributeComponent.getParameters ().get ( componentPropertyDependingOn.getValue ().getPropertyId () );
      ComponentParameter dependingOnValues = customAttributeComponent.getParameters ().get ( componentPropertyDependingOn.getValues ().getPropertyId () );
      ComponentParameter dependingOnHasToExist = customAttributeComponent.getParameters ().get ( componentPropertyDependingOn.getHasToExist ().getPropertyId () );
      if ( dependingOnPropertyId != null )
      {
        ComponentType.DependingOn dependingOn = new ComponentType.DependingOn ();

        dependingOn.setPropertyName ( dependingOnPropertyId.getValue () );

        if ( dependingOnValue != null )
        {
          dependingOn.setValue ( dependingOnValue.getValue () );
        }

        if ( dependingOnType != null )
        {
          ComponentType.ConditionType conditionType = ComponentType.ConditionType.valueOf ( dependingOnType.getValue () );

          dependingOn.setType ( conditionType );
        }

        // An array becomes one string per element, while a scalar becomes a one-element array, so
        // callers always see an array of values.
        if ( dependingOnValues != null && dependingOnValues.getData () instanceof APEXLangArrayDataType )
        {
          APEXLangArrayDataType dataValues = ( APEXLangArrayDataType ) dependingOnValues.getData ();

          String[] values = new String[dataValues.getData ().length];
          int i = 0;
          for ( APEXLangDataType data : dataValues.getData () )
          {
            values[i++] = data.toString ();
          }

          dependingOn.setValues ( values );
        }
        else if ( dependingOnValues != null )
        {
          dependingOn.setValues ( new String[] { dependingOnValues.getData ().toString () } );
        }

        if ( dependingOnHasToExist != null )
        {
          dependingOn.setHasToExist ( dependingOnHasToExist.getValue ().equals ( "Y" ) );
        }

        dependingOnList.add ( dependingOn );
      }
    }

    if ( dependingOnList.size () == 0 )
    {
      return null;
    }

    ComponentType.DependingOn returnDependingOn = new ComponentType.DependingOn ();
    returnDependingOn.setOperator ( "AND" );
    returnDependingOn.setConditions ( dependingOnList.toArray ( new ComponentType.DependingOn[dependingOnList.size ()] ) );
    return returnDependingOn;

  }

  /**
   * The first configured property id present on the component wins, in template order, even if its
   * value is null; only when none is present does the template's fixed default apply.
   */
  private String getDefaultValueFromComponent ( Component customAttributeComponent, Plugins.Template propertyTemplate )
  {
    String valueFromParameter = null;

    for ( String defaultValuePropertyId : propertyTemplate.getComponentProperty ().getDefaultValue ().getPropertyIds () )
    {
      ComponentParameter defaultValueComponentParameter = customAttributeComponent.getParameters ().get ( defaultValuePropertyId );
      if ( defaultValueComponentParameter != null )
      {
        valueFromParameter = defaultValueComponentParameter.getValue ();
        break;
      }
    }

    String defaultValue = propertyTemplate.getComponentProperty ().getDefaultValue ().getDefaultValue ();

    return valueFromParameter != null ? valueFromParameter : defaultValue;
  }

  /**
   * A fixed value in the template overrides anything on the component, and the component's own
   * property is consulted only when the template leaves it null.
   */
  private Boolean isRequiredValueFromComponent ( Component customAttributeComponent, Plugins.Template propertyTemplate )
  {
    Boolean isRequiredValue = propertyTemplate.getComponentProperty ().getIsRequired ().getValue ();
    if ( isRequiredValue != null )
    {
      return isRequiredValue;
    }
    else
    {
      ComponentParameter isRequiredComponentParameter = customAttributeComponent.getParameters ().get ( propertyTemplate.getComponentProperty ().getIsRequired ().getPropertyId () );
      if ( isRequiredComponentParameter == null )
      {
        return false;
      }

      try
      {
        // A missing parameter is read as false above; a wrong data type is logged and read as
        // false.
        APEXLangBooleanDataType isRequiredBooleanData = ( APEXLangBooleanDataType ) isRequiredComponentParameter.getData ();
        return isRequiredBooleanData.booleanValue ();
      }
      catch ( ClassCastException e )
      {
        LOGGER.warning ( "Metametadata error with casting boolean data type for custom attribute required property." );
      }

      return false;
    }
  }

  /**
   * The expression is left unset when the plugin has no API expression, but the data type is
   * always copied. Placeholders are replaced textually: for static id COLOR and number "03",
   * ":plugin_attribute_static_id" becomes 'COLOR' in quotes and ":plugin_attribute_no" becomes 03.
   * Because replace is literal, a placeholder that is a prefix of another would also be replaced
   * inside it.
   */
  private ComponentType.ApiParameter getApiParameter ( String staticId, String attributeNo, Plugins.Template propertyTemplate,
                                                       ComponentType.Plugin.APIExpression apiExpression )
  {
    ComponentType.ApiParameter apiParameter = new ComponentType.ApiParameter ();

    if ( apiExpression != null )
    {
      String expression = apiExpression.getProperty ();
      expression = expression.replace ( ":plugin_attribute_static_id", "'" + staticId + "'" );
      expression = expression.replace ( ":plugin_attribute_no", attributeNo );
      expression = expression.replace ( ":plugin_attribute_expression", propertyTemplate.getComponentProperty ().getApiParameter ().getPluginExpression () );
      apiParameter.setExpression ( expression );
    }

    apiParameter.setDataType ( propertyTemplate.getComponentProperty ().getApiParameter ().getDataType () );

    return apiParameter;
  }

  /**
   * The attribute-number property must be present and hold an integer literal; otherwise getting
   * its value or parseInt throws and the plugin cannot be built.
   */
  private Integer getAttributeValueFromComponent ( Component customAttributeComponent, Plugins plugins )
  {
    return Integer.parseInt (
        customAttributeComponent.getParameters ().get ( plugins.getCustomAttributes ().getAttributeNoPropertyId () ).getValue () );
  }

  private String getNameValueFromComponent ( Component customAttributeComponent, Plugins.Template propertyTemplate )
  {
    ComponentParameter nameValueParameter = customAttributeComponent.getParameters ().get ( propertyTemplate.getProperty ().getName ().getPropertyId () );
    return nameValueParameter != null ? nameValueParameter.getValue () : "";
  }

  /**
   * Assembles the Property from template settings and component values. Deprecated values come
   * from an array or a single value. Max length takes the template's fixed value first, then a
   * numeric component value rounded to the nearest integer (for example 255.6 gives 256), then the
   * template default, else null. Text case takes the fixed value, then the component's. Yes and no
   * values are fixed to "Y" and "N".
   */
  private Property getPropertyValueFromComponent ( Component customAttributeComponent, Plugins.Template propertyTemplate, Plugins plugins,
                                                   Map<Component, List<Component>> pluginsChildren )
  {
    ComponentParameter componentParameter = customAttributeComponent.getParameters ().get ( plugins.getCustomAttributes ().getApexLangNamePropertyId () );
    String propertyName = componentParameter != null ? customAttributeComponent.getParameters ().get ( plugins.getCustomAttributes ().getApexLangNamePropertyId () ).getValue () : "";
    List<String> deprecatedValues = new ArrayList<> ();

    Plugins.Template.Property.DeprecatedValue depVal = propertyTemplate.getProperty ().getDeprecatedValues ();

    // containsKey is used here rather than a null check, so a key mapped to null would fail on
    // getData.
    if ( customAttributeComponent.getParameters ().containsKey ( depVal.getPropertyId () ) )
    {
      APEXLangDataType apexLangDataType = customAttributeComponent.getParameters ().get ( depVal.getPropertyId () ).getData ();

      if ( apexLangDataType instanceof APEXLangArrayDataType )
      {
        for ( APEXLangDataType dataType : ( ( APEXLangArrayDataType ) apexLangDataType ).getData () )
        {
          deprecatedValues.add ( dataType.data );
        }
      }
      else
      {
        deprecatedValues.add ( apexLangDataType.data );
      }
    }

    Property property = new Property ();

    property.setType ( propertyTemplate.getProperty ().getType ().getValue () );
    property.setDeprecatedValues ( deprecatedValues.toArray ( new String[0] ) );

    if ( propertyTemplate.getProperty ().getMaxLen () != null )
    {
      Integer maxLength = null;
      String maxlenPropertyId = propertyTemplate.getProperty ().getMaxLen ().getPropertyId ();

      if ( propertyTemplate.getProperty ().getMaxLen ().getValue () != null )
      {
        maxLength = Integer.parseInt ( propertyTemplate.getProperty ().getMaxLen ().getValue () );
      }
      else if ( maxlenPropertyId != null && customAttributeComponent.getParameters ().get ( maxlenPropertyId ) != null
          && customAttributeComponent.getParameters ().get ( maxlenPropertyId ).getData () instanceof APEXLangNumericDataType )
      {
        maxLength = ( int ) Math.round ( Double.parseDouble ( customAttributeComponent.getParameters ().get ( maxlenPropertyId ).getData ().toString () ) );
      }
      else if ( propertyTemplate.getProperty ().getMaxLen ().getDefaultValue () != null )
      {
        maxLength = Integer.parseInt ( propertyTemplate.getProperty ().getMaxLen ().getDefaultValue () );
      }
      property.setMaxLen ( maxLength );
    }

    if ( propertyTemplate.getProperty ().getTextCase () != null )
    {
      String textCase = null;
      String textCasePropertyId = propertyTemplate.getProperty ().getTextCase ().getPropertyId ();

      if ( propertyTemplate.getProperty ().getTextCase ().getValue () != null )
      {
        textCase = propertyTemplate.getProperty ().getTextCase ().getValue ();
      }
      else if ( textCasePropertyId != null && customAttributeComponent.getParameters ().get ( textCasePropertyId ) != null )
      {
        textCase = customAttributeComponent.getParameters ().get ( textCasePropertyId ).getValue ();
      }
      property.setTextCase ( textCase );
    }

    property.setName ( propertyName );
    property.setInternal ( false );
    property.setYesValue ( "Y" );
    property.setNoValue ( "N" );

    if ( propertyTemplate.getProperty ().getMultiValueDelimiter () != null )
    {
      property.setMultiValueDelimiter ( propertyTemplate.getProperty ().getMultiValueDelimiter ().getValue () );
    }

    // LOV entries are read from the custom attribute's own children in the tree map; a custom
    // attribute without children gets an LOV without a values list.
    List<Component> childrenComponents = pluginsChildren.get ( customAttributeComponent );

    Plugins.Template.Property.LOV lovDefinition = propertyTemplate.getProperty ().getLov ();

    // resolve lov data
    if ( lovDefinition != null )
    {
      LOV lov = new LOV ();

      // When the template names a type property, the component's text must match an LOVType
      // constant, and a missing parameter leaves the type unset; otherwise the template's fixed
      // type is used.
      if ( lovDefinition.getType ().getPropertyId () != null )
      {
        ComponentParameter lovTypeParameter = customAttributeComponent.getParameters ().get ( lovDefinition.getType ().getPropertyId () );
        if ( lovTypeParameter != null )
        {
          lov.setType ( LOV.LOVType.valueOf ( lovTypeParameter.getValue () ) );
        }
      }
      else
      {
        lov.setType ( lovDefinition.getType ().getValue () );
      }

      lov.setComponentTypeId ( lovDefinition.getComponentTypeId () != null ? lovDefinition.getComponentTypeId ().getValue () : null );
      if ( childrenComponents != null && lovDefinition.getValues () != null )
      {
        lov.setValues ( new ArrayList<> () );

        for ( Plugins.Template.Property.LOV.LOVValue lovValue : lovDefinition.getValues () )
        {
          String entryComponentTypeId = lovValue.getName ().getComponentTypeId ();
          String entryNamePropertyId = lovValue.getName ().getPropertyId ();
          String entryRPropertyId = lovValue.getR ().getPropertyId ();
          String entryIsDeprecatedPropertyId = lovValue.getIsDeprecated ().getPropertyId ();

          // Each child of the entry component type yields an entry only when both its name and
          // return value are present; display texts are copied per language key where the child
          // has them, and the deprecated flag only when it holds a boolean.
          for ( Component children : childrenComponents )
          {
            if ( children.getTypeId ().equals ( entryComponentTypeId ) )
            {
              ComponentParameter entryNameProperty = children.getParameters ().get ( entryNamePropertyId );
              ComponentParameter entryRProperty = children.getParameters ().get ( entryRPropertyId );
              ComponentParameter entryIsDeprecatedProperty = children.getParameters ().get ( entryIsDeprecatedPropertyId );

              LOVValue lovVal = new LOVValue ();
              if ( entryNameProperty != null )
              {
                lovVal.setName ( entryNameProperty.getValue () );

                if ( entryRProperty != null )
                {
                  lovVal.setR ( entryRProperty.getValue () );
                  lovVal.setD ( new HashMap<> () );

                  for ( String langKey : lovValue.getD ().keySet () )
                  {
                    String entryDPropertyId = lovValue.getD ().get ( langKey ).getPropertyId ();
                    ComponentParameter entryDProperty = children.getParameters ().get ( entryDPropertyId );
                    if ( entryDProperty != null )
                    {
                      lovVal.getD ().put ( langKey, entryDProperty.getValue () );
                    }
                  }

                  if ( entryIsDeprecatedProperty != null && entryIsDeprecatedProperty.getData () instanceof APEXLangBooleanDataType )
                  {
                    lovVal.setDeprecated ( ( ( APEXLangBooleanDataType ) entryIsDeprecatedProperty.getData () ).booleanValue () );
                  }
                  lov.getValues ().add ( lovVal );
                }
              }
            }
          }
        }
      }

      property.setLov ( lov );
    }

    return property;
  }

  /**
   * A missing static id becomes "", which never matches a real reference in the constructor's
   * depending-on resolution unless a reference is also empty.
   */
  private String getStaticIdValueFromComponent ( Component customAttributeComponent, Plugins plugins )
  {
    ComponentParameter staticIdParameter = customAttributeComponent.getParameters ().get ( plugins.getCustomAttributes ().getAttributeStaticIdPropertyId () );
    String staticId = "";
    if ( staticIdParameter != null )
    {
      staticId = staticIdParameter.getValue ();
    }
    return staticId;
  }

  /**
   * With a group property present, native plugins keep the raw value, while other plugins drop
   * everything up to the first "@" and add a "plugin-" prefix, so "x@DISPLAY" becomes
   * "plugin-DISPLAY". Without it, the template's default group id is looked up in the metametadata
   * groups, and an unknown id gives "".
   */
  private String getGroupNameValueFromComponent ( Component customAttributeComponent, Plugins.Template propertyTemplate,
                                                  Metametadata metametadata )
  {
    ComponentParameter groupIdParameter = customAttributeComponent.getParameters ().get ( propertyTemplate.getProperty ().getGroupId ().getPropertyId () );

    if ( groupIdParameter != null )
    {
      if ( this.nativePlugin )
      {
        return groupIdParameter.getValue ();
      }

      String groupName = groupIdParameter.getValue ();

      int atIndexGroupName = groupName.indexOf ( "@" );

      if ( atIndexGroupName >= 0 )
      {
        groupName = groupName.substring ( atIndexGroupName + 1 );
      }
      return "plugin-" + groupName;
    }
    else
    {
      String groupId = propertyTemplate.getProperty ().getGroupId ().getDefaultValue ();

      Group group = metametadata.getGroups ().get ( groupId );
      if ( group == null )
      {
        return "";
      }

      return group.getName ();
    }
  }

  /**
   * Evaluates each scope's depending-on rule against the given component, then keeps the custom
   * attributes whose scope passed; several scopes may hold at once. The list itself was already
   * limited to supported scopes at construction.
   */
  public List<CustomAttribute> getCustomAttributes ( Component component )
  {
    Set<String> pluginScopes = new HashSet<> ();
    for ( String scope : this.customAttributesScopes.keySet () )
    {
      if ( APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule ( component, this.customAttributesScopes.get ( scope ), this.metametadata ) )
      {
        pluginScopes.add ( scope );
      }
    }
    return customAttributes.stream ().filter ( customAttribute -> pluginScopes.contains ( customAttribute.scope ) ).toList ();
  }

  public boolean isNativePlugin ()
  {
    return nativePlugin;
  }

  public String getInternalName ()
  {
    return internalName;
  }

  public boolean isTemplatePlugin ()
  {
    return this.templatePlugin;
  }

  /**
   * Never returns null: a missing or empty extraction is reported as an immutable empty map.
   */
  public Map<String, Boolean> getStdAttributesIsRequired ()
  {
    return stdAttributesIsRequired != null ? stdAttributesIsRequired : Map.of ();
  }

  public ComponentType.Plugin.APIExpression getApiExpression ()
  {
    return apiExpression;
  }

  /**
   * Inner (non-static) class holding one converted custom attribute; the construction in this
   * class always passes an empty help text. The componentProperty's depending-on condition may be
   * updated after construction by the outer constructor.
   */
  public class CustomAttribute
  {
    /**
     * Parsed attribute number from the component; its two-digit padded form is used only inside
     * the API expression.
     */
    private Integer attribute;
    private String name;
    private String helpText;
    private String groupName;
    private String propertyName;
    private Property property;
    private ComponentType.ComponentProperty componentProperty;
    private String staticId;
    /**
     * Scope text compared by getCustomAttributes against the scopes whose rules hold for a
     * component.
     */
    private String scope;

    public CustomAttribute ( Integer attribute, String name, String helpText, String groupName, String propertyName, String staticId, Property property,
                             ComponentType.ComponentProperty componentProperty, String scope )
    {
      this.attribute = attribute;
      this.name = name;
      this.helpText = helpText;
      this.groupName = groupName;
      this.propertyName = propertyName;
      this.property = property;
      this.componentProperty = componentProperty;
      this.staticId = staticId;
      this.scope = scope;
    }

    public String getScope ()
    {
      return scope;
    }

    public String getStaticId ()
    {
      return staticId;
    }

    public ComponentType.ComponentProperty getComponentProperty ()
    {
      return componentProperty;
    }

    public Integer getAttribute ()
    {
      return attribute;
    }

    public String getGroupName ()
    {
      return groupName;
    }

    public String getHelpText ()
    {
      return helpText;
    }

    public String getName ()
    {
      return name;
    }

    public String getPropertyName ()
    {
      return propertyName;
    }

    public Property getProperty ()
    {
      return property;
    }
  }

}
