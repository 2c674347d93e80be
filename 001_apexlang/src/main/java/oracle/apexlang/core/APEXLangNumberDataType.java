/*
 * Holds a numeric property value as its source text plus a parsed Double, validates it against
 * property bounds and digit length, and substitutes it into PL/SQL templates. Parsing at
 * construction is silent: unparsable text leaves the number null, and validation reports it later.
 */
package oracle.apexlang.core;

import oracle.apexlang.metametadata.Property;
import oracle.apexlang.metametadata.PropertyType;

public class APEXLangNumberDataType extends APEXLangDataType implements APEXLangNumericDataType {
    private Double number;
    private String outputType;

    public APEXLangNumberDataType(String data, String outputType) {
        super(data);
        try {
            number = Double.parseDouble(data);
        } catch (NumberFormatException e) {}

        this.outputType = outputType;
    }

    @Override
    public String toPlSql(String template, String bindVariable) {
        if(template==null)
            return "";

        String val = "";

        // Whole values lose their decimal part, e.g. "5" parses to 5.0 and renders as 5, while 2.5
        // stays 2.5; a null number renders as the text null.
        if(number!=null && Math.floor(number)==number)
            val = "" + number.intValue();
        else
            val = "" + number;

        // For a null or string output type the value is quoted and placed at the fixed :value
        // placeholder instead of bindVariable.
        if(outputType == null || outputType.equals("string"))
            return Transpiler.replaceAllSafely(template, ":value", "'" + val + "'");

        return Transpiler.replaceAllSafely(template, bindVariable, val);
    }

    @Override
    protected void validateImpl(Property property, PropertyType propertyType) throws APEXLangValidationException {
        try {
            Double.parseDouble(data);
        } catch (NumberFormatException nfe) {
            throw new APEXLangValidationException("Invalid number: " + data);
        }

        // Bounds are truncated with intValue before comparing, so a minimum of 1.5 acts as 1.
        if(property.getMinValue() != null && Double.valueOf(property.getMinValue().intValue()).compareTo(number)>0)
            throw new APEXLangValidationException("Number out of range: " + number + ". Valid number between (" + 
                    property.getMinValue() + " - " + property.getMaxValue() + ")");

        if(property.getMaxValue() != null && Double.valueOf(property.getMaxValue().intValue()).compareTo(number)<0)
            throw new APEXLangValidationException("Number out of range: " + number + ". Valid number between (" + 
                    property.getMinValue() + " - " + property.getMaxValue() + ")");
        if(property.getMaxLen() != null) {
            int maxlen = property.getMaxLen();
            // The sign and one decimal point don't count as digits: with a max length of 3,
            // "-12.5" is allowed 5 characters and passes.
            if(data.startsWith("-")) maxlen++;
            if(data.contains(".")) maxlen++;
            if(data.length() > maxlen)
                throw new APEXLangValidationException("Number max digit length exceeded. Max digit length is " + property.getMaxLen());
        }

    }

    @Override
    public String toString() {
        return data;
    }

    @Override
    public Number getNumber() {
        return number;
    }
}
