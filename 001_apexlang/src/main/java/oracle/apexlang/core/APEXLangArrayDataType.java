/*
 * Holds the element data types of a multi-value property and renders them as one PL/SQL
 * expression. Validation requires each element to have data, checks the rendered size against the
 * property's maximum length, then validates each element in turn.
 */
package oracle.apexlang.core;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import oracle.apexlang.metametadata.Property;
import oracle.apexlang.metametadata.PropertyType;

public class APEXLangArrayDataType extends APEXLangDataType
{
  private APEXLangDataType [] arrayData;
  private String multivalueDelimiter;

  public APEXLangArrayDataType(APEXLangDataType[] data, String multivalueDelimiter)
  {
    // The array has no single value of its own, so the base gets an empty string and the elements
    // carry the data.
    super("");
    this.arrayData = data;
    this.multivalueDelimiter = multivalueDelimiter;
  }

  @Override
  public String toPlSql(String template, String bindVariable)
  {
    List<String> preparedData = Arrays.stream(this.arrayData).map(element -> element.toString())
                                      .collect(Collectors.toList());
    // With a newline delimiter each element becomes its own quoted string with single quotes
    // doubled, so a and it's give wwv_flow_string.join(wwv_flow_t_varchar2('a',\n'it''s')).
    if ("\n".equals(this.multivalueDelimiter))
    {
      return Transpiler.replaceAllSafely(template, bindVariable, "wwv_flow_string.join(wwv_flow_t_varchar2(" +
                                                                 preparedData.stream()
                                                                             .map(line -> "'" + line.replaceAll("'", "''") + "'")
                                                                             .collect(Collectors.joining(",\n")) + "))");
    }
    // Any other delimiter joins the elements into one literal before doubling quotes, so delimiter
    // : with a and b gives 'a:b'.
    return Transpiler.replaceAllSafely(template, bindVariable, "'" + String.join(this.multivalueDelimiter, preparedData).replaceAll("'", "''") +
                                                               "'");
  }

  @Override
  protected void validateImpl(Property property, PropertyType propertyType) throws APEXLangValidationException
  {
    if (this.arrayData == null)
    {
      throw new APEXLangValidationException("specified property has to have a value");
    }

    for (int i = 0; i < this.arrayData.length; i++)
    {
      APEXLangDataType currArrayDataElem = this.arrayData[i];
      if ((currArrayDataElem.data == null) ||
              (currArrayDataElem.data.isEmpty()))
      {
        throw new APEXLangValidationException("specified property has to have a value", APEXLangSyntaxError.ErrorType.MISSING_PROPERTY_VALUE);
      }
    }

    if (property.getMaxLen() != null)
    {
      // The size is measured on the rendered expression, so quotes, doubled quotes and the join
      // wrapper all count toward the limit; getBytes uses the platform default charset.
      String val = toPlSql(":x", ":x");
      if (val.getBytes().length > property.getMaxLen().intValue())
      {
        throw new APEXLangValidationException("Array value too large, maximum " + property.getMaxLen() + " bytes");
      }
    }

    for (APEXLangDataType dt : this.arrayData)
    {
      dt.validate(property, propertyType);
    }
  }

  public APEXLangDataType[] getData()
  {
    return this.arrayData;
  }
}
