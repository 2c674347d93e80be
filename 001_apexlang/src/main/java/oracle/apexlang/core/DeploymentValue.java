package oracle.apexlang.core;

import oracle.apexlang.metametadata.ComponentType;
import oracle.apexlang.metametadata.LOV;
import oracle.apexlang.metametadata.LOVValue;
import oracle.apexlang.metametadata.Property;
import oracle.apexlang.metametadata.PropertyType;

/**
 * Deployment value represents a value to be used in a deployment operation and carries the
 * information about if this value is either in the APEXlang representation or just a APEX internal
 * value.
 * <p>
 * Use the {@link #getValue(Property, PropertyType, ComponentType.ComponentProperty)} method to get the value as
 * APEXlang data type.
 */
public class DeploymentValue {

  public enum Type {
    /**
     * Value is already in internal representation
     * The one represented by the R value in apex components definitions
     */
    APEX_INTERNAL,
    /**
     * Value is in APEXlang representation - for static LOV type properties it is the name of the value in APEXlang
     * The one represented by the name in apex components definitions
     */
    APEXLANG,
  }

  /**
   * Never null in a constructed instance, because both constructors reject null.
   */
  private final Object rawValue;
  private final Type type;

  /**
   * Constructor for backward compatibility where no type info had to be passed in
   *
   * @param rawValue the value
   * @deprecated use the {@link #DeploymentValue(Object, Type)} constructor instead
   */
  @Deprecated
  public DeploymentValue(Object rawValue) {
    if (rawValue == null)
      throw new IllegalArgumentException("rawValue must not be null");

    this.rawValue = rawValue;
    this.type = null; // type null is always treated a APEX_INTERNAL (see getValue method)
  }

  public DeploymentValue(Object rawValue, Type type) {
    if (rawValue == null)
      throw new IllegalArgumentException("rawValue must not be null");
    if (type == null)
      throw new IllegalArgumentException("type must not be null");

    this.rawValue = rawValue;
    this.type = type;
  }

  public Type getType() {
    return type;
  }

  public Object getRawValue() {
    return rawValue;
  }

  /**
   * @return the raw value as string
   * @deprecated use the {@link #getValue(Property, PropertyType, ComponentType.ComponentProperty)} method instead
   */
  @Deprecated
  public String getValue() {
    return rawValue != null ? rawValue.toString() : null;
  }

  /**
   * Get the value as APEXlang data type.
   *
   * @throws APEXLangException if the value is missing or cannot be converted
   */
  public APEXLangDataType getValue(Property property, PropertyType propertyType, ComponentType.ComponentProperty componentProperty) throws APEXLangException {
    // Both constructors reject null, so this check is only reached if that rule changes.
    if (rawValue == null)
      throw new APEXLangException("No value available for property override");
    // Only APEXLANG values are mapped through the static LOV names. For example, a value given by
    // its LOV name becomes that entry's R value.
    String valueToUse = type == Type.APEXLANG ?
        convertApexlangToInternalValue(rawValue, property).toString() :
        // values of type APEX_INTERNAL (or null) don't need conversion
        rawValue.toString();

    return APEXLangDataTypeFactory.createAPEXLangDataTypeForOverride(valueToUse, property, propertyType, componentProperty);
  }

  /**
   * Convert the APEXlang representation to the internal R value representation by using the LOV values.
   * If there is no LOV or the LOV is not of type STATIC the value is returned unchanged.
   *
   * @param apexlangRepresentation property value as APEXlang representation (the name of the LOV value)
   * @param property               property
   * @return the property value as internal R value
   * @throws APEXLangException if no matching LOV value can be found for the property
   */
  private Object convertApexlangToInternalValue(Object apexlangRepresentation, Property property) throws APEXLangException {
    if (apexlangRepresentation == null)
      return null;
    // For APEXLANG values, property must be non-null.
    LOV lov = property.getLov();
    if (lov == null || lov.getType() != LOV.LOVType.STATIC)
      // either no values or no STATIC lov
      return apexlangRepresentation;

    // The match is an exact, case-sensitive equals. Null entries are skipped, and the first match
    // wins.
    for (LOVValue lovValue : lov.getValues()) {
      if (lovValue != null && apexlangRepresentation.equals(lovValue.getName()))
        return lovValue.getR();
    }

    // The message lists the accepted names with null entries left out.
    throw new APEXLangException("Unsupported value '" + apexlangRepresentation + "' for deployment file property '" + property.getName() + "'. Supported values: " + lov.getValues().stream().filter((LOVValue v) -> v != null).map(LOVValue::getName).toList());
  }
}
