/*
 * Represents one parsed component as a node in a tree. It holds its parameter values keyed by
 * property id, its source position, its resolved component type, an optional plugin and the
 * related components found for it. Callers add parameters through addParameter and set the parent,
 * children, plugin and external file data. generatePlSQLCode then reads all of these to fill the
 * type's API expression template, substituting the external identifiers of up to four ancestor
 * levels, so the tree links must be in place before code is generated. Features, required-property
 * checks and uniqueness keys are evaluated against the metametadata passed in.
 */
package oracle.apexlang.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import oracle.apexlang.metametadata.ComponentType;
import oracle.apexlang.metametadata.Metametadata;

/**
 * A specific component is an instance of a component type, such as <code>APPLICATION</code>,
 * <code>DATA_SOURCES</code>, <code>AUTHENTICATION_SCHEMES</code> etc...
 */
public class Component implements Comparable<Component> {
  /**
   * Parameters keyed by property id; the external identifier, scope and uniqueness lookups below
   * all fetch entries by that id.
   */
  private Map<String, ComponentParameter> componentParameters;
  private List<ComponentGroup> componentGroups;
  private String typeId;
  private ComponentType componentType;
  // id of the component which owns this component
  private String parentId;
  private Range range;
  private int line;
  private int column;
  private String filename;

  // allow us to provide structure to the ast
  private Component parent;
  /**
   * Stored in a HashSet and Component does not override equals, so the same instance is kept once
   * and getChildrenList returns children in no fixed order.
   */
  private Set<Component> children;

  private ComponentPlugin componentPlugin;
  private Map<String, ComponentRelation> possibleComponentRelations;
  /**
   * Filled by callers through getRelatedComponentsFoundMap; getRelatedRootComponent looks entries
   * up by a child's type id.
   */
  private Map<String, Component> relatedComponentsFound;
  /**
   * When non-null, generatePlSQLCode prepends this content as numbered table assignments of 200
   * characters each.
   */
  private String externalFileHexContent; //hex format
  private String externalFilePath;

  private RawComponent rawComponent;

  /**
   * Takes the source range, line, column, file name and component groups from the raw parse
   * result, so rawComponent must be non-null.
   */
  public Component(String typeId, ComponentType componentType, String parentId, RawComponent rawComponent, Component parent,
                   Map<String, ComponentRelation> possibleComponentRelations) {
    this.typeId = typeId;
    this.componentParameters = new HashMap<>();
    this.parentId = parentId;
    this.rawComponent = rawComponent;
    this.range = new Range(rawComponent.getRangeStart(), rawComponent.getRangeEnd());
    this.line = rawComponent.getLine();
    this.column = rawComponent.getColumn();
    this.filename = rawComponent.getFilename();
    this.componentGroups = rawComponent.getComponentGroups();
    this.parent = parent;
    this.possibleComponentRelations = possibleComponentRelations;
    this.relatedComponentsFound = new HashMap<>();
    this.componentType = componentType;
    this.children = new HashSet<>();
  }

  //FIXME: This constructor has TOO many parameters and the risk to assign wrong information is high.
  public Component(String typeId, ComponentType componentType, String parentId, Integer start, Integer stop, int line, int column, String filename, Component parent,
                   List<ComponentGroup> componentGroups, Map<String, ComponentRelation> possibleComponentRelations) {
    // Builds a component from explicit position values; rawComponent stays null, so
    // getRawComponent returns null for components made this way.
    this.typeId = typeId;
    this.componentParameters = new HashMap<>();
    this.parentId = parentId;
    this.range = new Range(start, stop);
    this.line = line;
    this.column = column;
    this.filename = filename;
    this.parent = parent;
    this.componentGroups = componentGroups;
    this.possibleComponentRelations = possibleComponentRelations;
    this.relatedComponentsFound = new HashMap<>();
    this.componentType = componentType;
    this.children = new HashSet<>();
  }

  /**
   * Places the new component at relatedComponent's range, line, column and file and makes
   * relatedComponent its parent; parentId is kept as given, independent of that link, and
   * rawComponent stays null.
   */
  public Component(String typeId, ComponentType componentType, String parentId, Component relatedComponent, List<ComponentGroup> componentGroups,
                   Map<String, ComponentRelation> possibleComponentRelations) {
    this.typeId = typeId;
    this.componentParameters = new HashMap<>();
    this.parentId = parentId;
    // FIXME: pretty much assuming that everything is on the same line as parent, so column number will be off.
    this.range = new Range(relatedComponent.getRange().getStart(), relatedComponent.getRange().getEnd());
    this.line = relatedComponent.getLine();
    this.column = relatedComponent.getColumn();
    this.filename = relatedComponent.getFilename();
    this.parent = relatedComponent;
    this.componentGroups = componentGroups;
    this.possibleComponentRelations = possibleComponentRelations;
    this.relatedComponentsFound = new HashMap<>();
    this.componentType = componentType;
    this.children = new HashSet<>();
  }

  public RawComponent getRawComponent() {
    return rawComponent;
  }

  public List<Component> getRelatedComponentsFound() {
    // Returns an unmodifiable snapshot, so later changes to the map are not reflected in the list.
    return relatedComponentsFound.values().stream().collect(Collectors.toUnmodifiableList());
  }

  public Map<String, Component> getRelatedComponentsFoundMap() {
    // Returns the live map, so entries put here change what getAllRelatedComponents walks.
    return this.relatedComponentsFound;
  }

  public Map<String, ComponentRelation> getPossibleComponentRelations() {
    return possibleComponentRelations;
  }

  public ComponentType getComponentType() {
    return componentType;
  }

  public String getName() {
    return componentType.getName().getSingular();
  }

  public void setComponentPlugin(ComponentPlugin componentPlugin) {
    this.componentPlugin = componentPlugin;
  }

  public ComponentPlugin getComponentPlugin() {
    return componentPlugin;
  }

  public void addChildren(Component component) {
    children.add(component);
  }

  public List<Component> getChildrenList() {
    // Copies the set into a new list, so callers may modify the result without touching the
    // children.
    return new ArrayList<>(children);
  }

  public void addParameter(String parameterId, ComponentParameter componentParameter) {
    // A second parameter with the same id replaces the first.
    this.componentParameters.put(parameterId, componentParameter);
  }

  public int getColumn() {
    return this.column;
  }

  public String getExternalIdentifierPropertyId() {
    return componentType.getExternalIdentifierPropertyId();
  }

  public String getExternalIdentifier() {
    // Returns an empty string when the type's external identifier parameter is absent; callers
    // treat the empty string as having no identifier.
    ComponentParameter externalIdentifierParameter = this.componentParameters.get(this.componentType.getExternalIdentifierPropertyId());
    if (externalIdentifierParameter != null) {
      return externalIdentifierParameter.getValue();
    } else {
      return "";
    }
  }

  public String getExternalIdentifierPLSQL() {
    // Appends the scope suffix first, then doubles single quotes and wraps the whole in quotes
    // before unicode escaping. For example, identifier a'b with scope S on the matching type
    // becomes 'a''b$S' before escaping; an empty identifier yields an empty string with no quotes.
    String externalIdentifier = getExternalIdentifier();

    if (!externalIdentifier.isEmpty()) {
      String scopeSuffix = "";
      // in option groups, if it has a scope, the scope is appended to the external identifier.
      //FIXME: no hardcoded
      if ("1115".equals(this.typeId)) { //OPTION_GROUPS
        // The scope parameter is optional; without it no suffix is added.
        ComponentParameter scope = this.componentParameters.get("2207"); //GROUP_OPTION.SCOPE

        if (scope != null) {
          scopeSuffix = "$" + scope.getValue();
        }
      }

      externalIdentifier = externalIdentifier + scopeSuffix;
      externalIdentifier = APEXLangCompilerUtils.escapeUnicode("'" + externalIdentifier.replaceAll("'", "''") + "'");
      return externalIdentifier;
    } else {
      return "";
    }
  }

  public String getFilename() {
    return filename;
  }

  public int getLine() {
    return line;
  }

  public Map<String, ComponentParameter> getParameters() {
    return componentParameters;
  }

  public List<ComponentGroup> getComponentGroups() {
    return componentGroups;
  }

  public String getTypeId() {
    return typeId;
  }

  public String getExpression() {
    // Null when the type has no API section; generatePlSQLCode then turns it into the text null.
    ComponentType.Api api = componentType.getApi();
    return api == null ? null : api.getExpression();
  }

  public Integer getInsertOrder() {
    return componentType.getInsertOrder();
  }

  public void setParent(Component parent) {
    this.parent = parent;
  }

  public Component getParent() {
    return parent;
  }

  public String getParentId() {
    return this.parentId;
  }

  public Range getRange() {
    return this.range;
  }

  public String getParentExternalIdentifier() {
    // Empty string for a root component, matching getExternalIdentifier's empty result.
    return parent != null ? parent.getExternalIdentifier() : "";
  }

  public String getParentExternalIdentifierPLSQL() {
    return parent != null ? parent.getExternalIdentifierPLSQL() : "";
  }

  public void setExternalFileHexContent(String externalFileHexContent) {
    this.externalFileHexContent = externalFileHexContent;
  }

  public String getExternalFileHexContent() {
    return this.externalFileHexContent;
  }

  public String getExternalFilePath() {
    return this.externalFilePath;
  }

  public void setExternalFilePath(String externalFilePath) {
    this.externalFilePath = externalFilePath;
  }

  public String generatePlSQLCode() {
    // A component with no parameters produces only a PL/SQL null statement and skips the template
    // entirely.
    if (this.getParameters().size() == 0) {
      return "null;\n";
    }

    String grandParent = "";
    String greatGrandParent = "";
    String greatGreatGrandParent = "";
    // Each call on an ancestor asks for that ancestor's parent's identifier, so grandParent holds
    // the grandparent's quoted identifier, and so on up the chain; any level above the top of the
    // tree stays an empty string.
    if (this.parent != null) {
      grandParent = this.parent.getParentExternalIdentifierPLSQL();
      Component grandParentComponent = this.parent.getParent();
      if (grandParentComponent != null) {
        greatGrandParent = grandParentComponent.getParentExternalIdentifierPLSQL();
        Component greatGrandParentComponent = grandParentComponent.getParent();
        if (greatGrandParentComponent != null) {
          greatGreatGrandParent = greatGrandParentComponent.getParentExternalIdentifierPLSQL();
        }
      }
    }
    List<String> parametersResult = new ArrayList<String>();
    Iterator<String> parameterKeys = this.getParameters().keySet().iterator();
    String currentParameterKey;
    ComponentParameter currentParameter;

    // First pass gathers standard parameters; any whose generated code is empty is dropped so no
    // stray separator appears.
    while (parameterKeys.hasNext()) {
      currentParameterKey = parameterKeys.next();
      currentParameter = this.getParameters().get(currentParameterKey);
      if (currentParameter.isPluginParameter()) {
        continue;
      }
      String paramPLSQL = currentParameter.generatePlSQLCode();
      if (paramPLSQL.length() > 0) {
        parametersResult.add(paramPLSQL);
      }
    }

    parameterKeys = this.getParameters().keySet().iterator();
    List<String> pluginParametersResult = new ArrayList<String>();
    // Second pass over the same keys gathers plugin parameters, so in this output they always
    // follow the standard ones.
    while (parameterKeys.hasNext()) {
      currentParameterKey = parameterKeys.next();
      currentParameter = this.getParameters().get(currentParameterKey);
      if (!currentParameter.isPluginParameter()) {
        continue;
      }
      String paramPLSQL = currentParameter.generatePlSQLCode();
      if (paramPLSQL.length() > 0) {
        pluginParametersResult.add(paramPLSQL);
      }
    }

    // For standard results a and b and plugin result c, the text becomes a newline, then a and b
    // joined by comma-newline, then the separator, the plugin pre text, c and the plugin post
    // text.
    String parameters = "\n" + String.join(", \n", parametersResult);
    if (pluginParametersResult.size() > 0) { //FIXME: Write a test in which a plugin parameter has a pre/post
      String pre = "";
      String post = "";

      // Pre and post come from the plugin's API expression and wrap the whole plugin block; either
      // part that is missing counts as empty.
      if (this.componentPlugin != null && this.componentPlugin.getApiExpression() != null) {
        pre = this.componentPlugin.getApiExpression().getPre() != null ? this.componentPlugin.getApiExpression().getPre() : "";
        post = this.componentPlugin.getApiExpression().getPost() != null ? this.componentPlugin.getApiExpression().getPost() : "";
      }

      // The separator between the two blocks is added only when standard parameters exist,
      // avoiding a leading comma.
      if (parametersResult.size() > 0) {
        parameters = parameters + ", \n";
      }

      parameters = parameters + pre + String.join(", \n", pluginParametersResult) + post;
    }

    // String concatenation turns a null expression into the text null.
    String expressionResult = "" + this.getExpression();

    // the hex content of an external file is written in chunks of 200 characters per line
    if (externalFileHexContent != null) {
      String hexContentPrefix = "wwv_flow_imp.g_varchar2_table := wwv_flow_imp.empty_varchar2_table; \n";
      int charactersPerLine = 200;
      int index = 1;
      // Splits the hex string into 200-character slices numbered from 1. For example, 450
      // characters give slices 1 and 2 of 200 characters and slice 3 of 50, each written as one
      // assignment after the reset line.
      for (int i = 0; i < externalFileHexContent.length(); i += charactersPerLine) {
        int endIndex = Math.min(i + charactersPerLine, externalFileHexContent.length());
        hexContentPrefix += "wwv_flow_imp.g_varchar2_table(:index) := ':hexValue';\n"
            .replace(":hexValue", externalFileHexContent.substring(i, endIndex))
            .replace(":index", Integer.toString(index++));
      }
      expressionResult = hexContentPrefix + expressionResult;
    }
    // Substitution runs after the hex prefix is prepended, so placeholders are resolved across the
    // whole text.
    expressionResult = Transpiler.replaceAllSafely(expressionResult, "%parameters%", parameters);

    ComponentParameter externalIdentifier = this.getParameters().get(getExternalIdentifierPropertyId());
    // The placeholder is left unreplaced when the component has no external identifier parameter.
    if (externalIdentifier != null) {
      // CONSIDER EXTERNAL IDENTIFIER
      expressionResult = Transpiler.replaceAllSafely(expressionResult, ":external_identifier", getExternalIdentifierPLSQL());
    }

    // CONSIDER PARENT IDENTIFIER
    if (!"".equals(getParentExternalIdentifier()) || getParentExternalIdentifier() != null) {
      expressionResult = Transpiler.replaceAllSafely(expressionResult, ":parent_identifier", getParentExternalIdentifierPLSQL());
    }

    // CONSIDER GRANDPARENT EXTERNAL IDENTIFIER
    expressionResult = Transpiler.replaceAllSafely(expressionResult, ":grandparent_identifier", grandParent);

    // CONSIDER GREAT GRANDPARENT EXTERNAL IDENTIFIER
    expressionResult = Transpiler.replaceAllSafely(expressionResult, ":great_grandparent_identifier", greatGrandParent);

    // CONSIDER GREAT GREAT GRANDPARENT EXTERNAL IDENTIFIER
    expressionResult = Transpiler.replaceAllSafely(expressionResult, ":great_great_grandparent_identifier", greatGreatGrandParent);

    // Ends each component's block with a blank line so consecutive blocks stay separated.
    return String.format("%s\n\n", expressionResult);
  }

  // comparison must be done based on ins order.
  // Besides, this sets a natural ordering that is not consistent with equals (not equal objects, but with same ins order, compare equals).
  @Override
  public int compareTo(Component component2) {
    // Order comes from the component type alone, so all components of one type compare as equal.
    return Integer.compare(this.getInsertOrder(), component2.getInsertOrder());
  }

  public List<Component> getAllRelatedComponents() {
    List<Component> related = new ArrayList<>();
    // Starts from the topmost component reachable through related-component links, then lists it
    // and everything found beneath it in depth-first order.
    buildRelatedComponentTree(getRelatedRootComponent(this), related);

    return related;
  }

  private Component getRelatedRootComponent(Component component) {
    if (component != null) {
      Component parent = component.getParent();
      // Climbs only while the parent has recorded a related component under this component's type
      // id; the first ancestor without such an entry is the root.
      if (parent != null && parent.getRelatedComponentsFoundMap().get(component.getTypeId()) != null) {
        // assumes that parent was resolved correctly, and that the relations map for parent contains this component.
        return getRelatedRootComponent(parent);
      }
    }
    return component;
  }

  private void buildRelatedComponentTree(Component component, List<Component> allComponents) {
    // Adds each node before its related components, so the root comes first; no visited set is
    // kept, so a component reachable through two links is listed twice.
    allComponents.add(component);
    component.getRelatedComponentsFound().forEach(c -> buildRelatedComponentTree(c, allComponents));
  }

  public Set<String> getFeatures(Metametadata metametadata) {
    Set<String> allFeatures = new HashSet<>();
    ComponentType currComponentType = componentType;
    // Walks up the type hierarchy only while each step is a one-to-one parent relation; the
    // conditions of ancestor types are still evaluated against this component.
    while (currComponentType != null) {
      if (currComponentType.getFeatures() != null) {
        for (ComponentType.Feature conditional : currComponentType.getFeatures()) {
          if (APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(this, conditional.getCondition(), metametadata)) {
            allFeatures.add(conditional.getName());
          }
        }
      }
      if (currComponentType.getParent() != null && currComponentType.getParent().isOneToOneRelation()) {
        currComponentType = metametadata.getComponentTypes().get(currComponentType.getParent().getComponentTypeId());
      } else {
        currComponentType = null;
      }
    }
    // Plugin features are added after the type chain regardless of the type conditions.
    if (componentPlugin != null) {
      allFeatures.addAll(componentPlugin.getFeatures(metametadata));
    }
    return allFeatures;
  }

  public boolean isPropertyRequired(String propertyId, boolean customAttribute, Metametadata metametadata) {
    boolean isRequired = false;
    ComponentType.ComponentProperty componentProperty = null;
    if (customAttribute) {
      // For custom attributes, the property comes from the plugin attribute with a matching static
      // id, so a plugin must be set; when no attribute matches, the result is false.
      for (ComponentPlugin.CustomAttribute customAttributeLocal : getComponentPlugin().getCustomAttributes(this)) {
        if (customAttributeLocal.getStaticId().equals(propertyId)) {
          componentProperty = customAttributeLocal.getComponentProperty();
          break;
        }
      }
    } else {
      componentProperty = componentType.getProperties().get(propertyId);
    }


    // The required flag may be a plain Boolean, a DependingOn rule evaluated against this
    // component, or a string naming a feature; any other value, or an unknown property, leaves it
    // false.
    if (componentProperty != null && componentProperty.getIsRequired() instanceof Boolean) {
      isRequired = (Boolean) componentProperty.getIsRequired();
    } else if (componentProperty != null && componentProperty.getIsRequired() instanceof ComponentType.DependingOn) {
      isRequired = APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(this, (ComponentType.DependingOn) componentProperty.getIsRequired(), metametadata);
    } else if (componentProperty != null && componentProperty.getIsRequired() instanceof String) {
      String isRequiredString = (String) componentProperty.getIsRequired();
      // A standard-attribute entry on the plugin overrides the feature check for that string.
      if (componentPlugin != null && componentPlugin.getStdAttributesIsRequired().get(isRequiredString) != null) {
        return componentPlugin.getStdAttributesIsRequired().get(isRequiredString);
      }

      // Otherwise the property is required exactly when the named feature is active for this
      // component.
      return getFeatures(metametadata).contains(isRequiredString);
    }
    return isRequired;
  }

  public List<String> createUniqueKey(ComponentType.CheckUniqueness checkUniqueness, Metametadata metametadata) {
    List<String> propertyList = new ArrayList<>();

    // Only properties defined on the type and visible under their depending-on rule contribute an
    // entry.
    for (ComponentType.PropertyUniqueness propertyUniqueness : checkUniqueness.getProperties()) {
      String propertyId = propertyUniqueness.getPropertyId();
      ComponentType.ComponentProperty componentProperty = this.getComponentType().getProperties().get(propertyId);

      if (componentProperty != null) {
        boolean isPropertyVisible = APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(this, componentProperty.getDependingOn(), metametadata);

        if (isPropertyVisible) {
          ComponentParameter componentParameter = this.componentParameters.get(propertyUniqueness.getPropertyId());
          boolean caseSensitive = propertyUniqueness.isCaseSensitive();
          // A missing parameter contributes the text null; case-insensitive values are upper-cased
          // with the root locale, so value emp in group G and property P gives G.P: EMP.
          String propertyValue = componentParameter != null ?
              caseSensitive ? componentParameter.getValue() : componentParameter.getValue().toUpperCase(Locale.ROOT) : "null";
          String value = componentProperty.getGroupName() + "." + componentProperty.getPropertyName() + ": " + propertyValue;
          propertyList.add(value);
        }
      }
    }

    // Returns null rather than an empty list when nothing contributed, and an immutable copy
    // otherwise.
    return propertyList.isEmpty() ? null : List.copyOf(propertyList);
  }
}
