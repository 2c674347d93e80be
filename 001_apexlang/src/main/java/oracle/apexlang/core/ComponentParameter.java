/*
 * Holds one property value of a component, together with its position in the source and the
 * metadata that describes it. The full range runs from start to end, the key range from start to
 * the end of the property name, and the value range from the value start to end. Its PL/SQL
 * fragment comes from the component property's API parameter expression, in which the data type
 * writes the value in place of the :value placeholder. Component.generatePlSQLCode collects these
 * fragments and splits them into standard and plugin groups by the plugin flag.
 */
package oracle.apexlang.core;

import java.util.List;

import oracle.apexlang.metametadata.ComponentType;
import oracle.apexlang.metametadata.Property;

/**
 * A parameter (property value) of a specific component.
 */
public class ComponentParameter {
  private Component component;
  private Range range;
  private Range keyRange;
  private Range valueRange;
  private int line;
  private int column;
  private APEXLangDataType data;
  private boolean inSource;  // Set to true if the property was defined in the source code
  private boolean implicitGroup;  // Set to true if property groups was defined implicitly
  private Property property;
  /**
   * Boxed flag that Component.generatePlSQLCode unboxes when splitting parameters, so it is
   * expected to be set.
   */
  private Boolean pluginParameter;
  private Boolean externalIdentifier;
  private List<APEXLangSuggestion> suggestions;
  private boolean isMultilineFile;
  /**
   * Source of the LOV scope, filter and API expression read below; those methods dereference it
   * directly, so it must be set before they are called.
   */
  private ComponentType.ComponentProperty componentProperty;

  public ComponentParameter(Component component, APEXLangDataType data, Integer start, Integer propNameEnd, Integer propValueStart, Integer end, int line, int column, boolean inSource, boolean implicitGroup, Property property,
                            Boolean pluginParameter, Boolean externalIdentifier, ComponentType.ComponentProperty componentProperty, List<APEXLangSuggestion> suggestions) {
    this.component = component;
    this.data = data;
    this.range = new Range(start, end);
    this.keyRange = new Range(start, propNameEnd);
    this.valueRange = new Range(propValueStart, end);
    this.line = line;
    this.column = column;
    this.inSource = inSource;
    this.implicitGroup = implicitGroup;
    this.property = property;
    this.pluginParameter = pluginParameter;
    this.externalIdentifier = externalIdentifier;
    this.suggestions = suggestions;
    this.componentProperty = componentProperty;
  }

  public ComponentParameter(Component component, APEXLangDataType data, Integer start, Integer propNameEnd, Integer propValueStart, Integer end, int line, int column, boolean inSource, boolean implicitGroup, Property property,
                            Boolean pluginParameter, Boolean externalIdentifier, ComponentType.ComponentProperty componentProperty, List<APEXLangSuggestion> suggestions, boolean isMultilineFile) {
    // Delegates every other field to the main constructor, which leaves isMultilineFile false.
    this(component, data, start, propNameEnd, propValueStart, end, line, column, inSource, implicitGroup, property, pluginParameter, externalIdentifier, componentProperty, suggestions);
    this.isMultilineFile = isMultilineFile;
  }

  public void setData(APEXLangDataType data) {
    this.data = data;
  }

  public ComponentType.ComponentProperty getComponentProperty() {
    return this.componentProperty;
  }

  public ComponentType.LOVScope getScope() {
    // Null when the property has no LOV.
    return this.componentProperty.getLov() != null ? this.componentProperty.getLov().getScope() : null;
  }

  public ComponentType.DependingOn getFilter() {
    // A filter is returned only when the LOV also defines a scope; an LOV without a scope yields
    // null even if it has a filter.
    if (this.componentProperty.getLov() != null && this.componentProperty.getLov().getScope() != null) {
      return this.componentProperty.getLov().getFilter();
    }

    return null;
  }

  public Boolean isExternalIdentifier() {
    return this.externalIdentifier;
  }

  public Boolean isPluginParameter() {
    return this.pluginParameter;
  }

  public Property getProperty() {
    return property;
  }

  public Component getComponent() {
    return component;
  }

  public APEXLangDataType getData() {
    return data;
  }

  public int getColumn() {
    return column;
  }

  public int getLine() {
    return line;
  }

  public String getValue() {
    // Text form of the data; Component builds external identifiers and uniqueness keys from this
    // string.
    return data.toString();
  }

  public Range getRange() {
    return range;
  }

  public Range getKeyRange() {
    return keyRange;
  }

  public Range getValueRange() {
    return valueRange;
  }

  public String getExpression() {
    // Empty when the property has no API parameter, so the data type then receives an empty
    // template.
    return this.componentProperty.getApiParameter() != null ? this.componentProperty.getApiParameter().getExpression() : "";
  }

  public String generatePlSQLCode() {
    String plsql = this.getExpression();
    String bindVariable = ":value";
    // The data type replaces the bind placeholder in the template with its own PL/SQL form; an
    // empty result makes Component leave this parameter out.
    plsql = this.getData().toPlSql(plsql, bindVariable);
    return plsql;
  }

  public boolean isInSource() {
    return inSource;
  }

  public boolean isImplicitGroup() {
    return implicitGroup;
  }

  public List<APEXLangSuggestion> getSuggestions() {
    return suggestions;
  }

  public void setSuggestions(List<APEXLangSuggestion> suggestions) {
    this.suggestions = suggestions;
  }

  public boolean isMultilineFile() {
    return isMultilineFile;
  }

  public void setMultilineFile(boolean multilineFile) {
    isMultilineFile = multilineFile;
  }
}
