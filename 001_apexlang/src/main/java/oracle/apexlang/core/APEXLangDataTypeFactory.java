/*
 * Builds the typed value for a property from its source text. The public entry point first splits
 * array values on newlines and builds one element per trimmed line. Otherwise it picks a boolean
 * type with yes and no values, or maps the data type name to a string, number, integer or date
 * type. The override path fills yes, no and delimiter settings from the property, falling back to
 * the property type's defaults, before calling that entry point.
 */
package oracle.apexlang.core;

import oracle.apexlang.metametadata.ComponentType;
import oracle.apexlang.metametadata.Property;
import oracle.apexlang.metametadata.PropertyType;

/**
* Factory that knows how to construct an APEXLangDataType based on parameters
*/
public class APEXLangDataTypeFactory
{
  public static APEXLangDataType createDataType(String value, String dataType, String outputType) throws APEXLangException
  {
    switch (dataType)
    {
      case "string":
      case "blob":
      // An empty data type name is treated as a string, the same as blob.
      case "":
        return new APEXLangStringDataType(value, outputType);
      case "number":
        return new APEXLangNumberDataType(value, outputType);
      case "integer":
        return new APEXLangIntegerDataType(value, outputType);
      case "datetime":
        return new APEXLangDateDataType(value, outputType);
      default:
        // Any other name fails, boolean included, because booleans are handled only by the longer
        // overload.
        throw new APEXLangException("Invalid dataType: " + dataType);
    }
  }

  public static APEXLangDataType createDataType(String value,
                                                String dataType,
                                                String yesValue,
                                                String noValue,
                                                String outputType,
                                                boolean isArray,
                                                String multivalueDelimiter) throws APEXLangException
  {
    if(isArray)
    {
      // The split comes before the boolean check, so each line gets the boolean or plain type; a\n
      // b gives two elements, a and b.
      return createDataType(value.split("\n"), dataType, yesValue, noValue, outputType, multivalueDelimiter);
    }

    if (dataType.equals("boolean"))
    {
      return new APEXLangBooleanDataType(value, yesValue, noValue, outputType);
    }
    else
    {
      return createDataType(value, dataType, outputType);
    }
  }

  private static APEXLangArrayDataType createDataType(String[] values,
                                                String dataType,
                                                String yesValue,
                                                String noValue,
                                                String outputType,
                                                String multivalueDelimiter) throws APEXLangException
  {
    APEXLangDataType[] data = new APEXLangDataType[values.length];
    int i = 0;
    for(String value: values)
    {
        // Elements are built with isArray false and an empty delimiter, so a line is never split
        // again.
        data[i++] = createDataType(value.trim(), dataType, yesValue, noValue, outputType, false, "");
    }
    return new APEXLangArrayDataType(data, multivalueDelimiter);
  }

  public static APEXLangDataType createAPEXLangDataTypeForOverride(String overrideValue, Property property, PropertyType propertyType, ComponentType.ComponentProperty componentProperty) throws APEXLangException
  {
    ComponentType.ApiParameter apiParamter = componentProperty.getApiParameter();
    // With no API parameter the output type is null and is passed on as null.
    String outputDataType = apiParamter == null ? null : apiParamter.getDataType();

    String yesValue = property.getYesValue();
    // An empty yes or no value counts as unset, but the delimiter below falls back only on null,
    // so an empty delimiter is kept.
    if (yesValue == null || yesValue.isEmpty())
    {
      yesValue = propertyType.getDefaultYesValue();
    }
    String noValue = property.getNoValue();
    if (noValue == null || noValue.isEmpty())
    {
      noValue = propertyType.getDefaultNoValue();
    }

    String multivalueDelimiter = property.getMultiValueDelimiter();
    if(multivalueDelimiter == null)
    {
      multivalueDelimiter = propertyType.getDefaultMultiValueDelimiter();
    }

    // A value of more than one line is an array joined with the delimiter, as in the source's array
    // syntax; without a delimiter it stays one value.
    return APEXLangDataTypeFactory.createDataType(overrideValue,propertyType.getDataType(), yesValue, noValue, outputDataType, multivalueDelimiter != null && overrideValue.contains("\n"), multivalueDelimiter);
  }
}
