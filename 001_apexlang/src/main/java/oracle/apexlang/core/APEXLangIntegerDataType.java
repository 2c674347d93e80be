/*
 * Holds an integer property value as its source text plus the parsed Long. Validation rejects text
 * that did not parse, then checks the property's min and max bounds and its digit limit. toPlSql
 * writes the parsed number into the template, quoted unless an output type other than string is
 * set.
 */
package oracle.apexlang.core;

import oracle.apexlang.metametadata.Property;
import oracle.apexlang.metametadata.PropertyType;

/**
 * A whole number kept both as its source text and, when it parses, as a Long.
 */
public class APEXLangIntegerDataType extends APEXLangDataType implements APEXLangNumericDataType {
    private Long number;
    private String outputType;

    public APEXLangIntegerDataType(String data, String outputType) {
        super(data);
        try {
            // Text that Long cannot parse, such as 1.5 or a value beyond the long range, leaves
            // number null, and validateImpl then reports it as an invalid integer.
            number = Long.parseLong(data);
        } catch (NumberFormatException e) {}

        this.outputType = outputType;
    }

    @Override
    public String toPlSql(String template, String bindVariable) {
        // A missing template yields an empty string instead of a substitution.
        if(template==null)
            return "";

        // With no output type or "string" the value is quoted.
        if(outputType == null || outputType.equals("string"))
            return Transpiler.replaceAllSafely(template, bindVariable, "'" + number + "'");

        return Transpiler.replaceAllSafely(template, bindVariable, "" + number);
    }

    @Override
    protected void validateImpl(Property property, PropertyType propertyType) throws APEXLangValidationException {
        if(number == null)
            throw new APEXLangValidationException("Invalid integer: " + data);

        // Each bound applies only when the property defines it: with min 1 and max 10, the values
        // 0 and 11 fail while 1 and 10 pass.
        if((property.getMinValue() != null && property.getMinValue().longValue() > number) ||
           (property.getMaxValue() != null && property.getMaxValue().longValue() < number))
            throw new APEXLangValidationException("Number out of range: " + number + ". Valid number between (" +
                    property.getMinValue() + " - " + property.getMaxValue() + ")");

        // A leading minus does not count as a digit.
        if(property.getMaxLen() != null && data.replace("-", "").length() > property.getMaxLen())
            throw new APEXLangValidationException("Number max digit length exceeded. Max digit length is " + property.getMaxLen());
    }

    @Override
    public String toString() {
        return data;
    }

    @Override
    public Number getNumber() {
        // Null when the source text did not parse as a long.
        return number;
    }
}
