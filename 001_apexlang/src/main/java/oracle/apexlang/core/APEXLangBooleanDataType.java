package oracle.apexlang.core;

import oracle.apexlang.metametadata.Property;
import oracle.apexlang.metametadata.PropertyType;

/**
 * A boolean written as true or false in the source and stored as the property's yes or no value.
 */
public class APEXLangBooleanDataType extends APEXLangDataType {
    private String yesValue;
    private String noValue;
    private String outputType;

    public APEXLangBooleanDataType(String value, String yesValue, String noValue, String outputType) {
        super(value);
        // Without values of its own a property stores the usual Y and N.
        this.yesValue = yesValue == null ? "Y" : yesValue;
        this.noValue = noValue == null ? "N" : noValue;
        this.outputType = outputType;
    }

    public boolean booleanValue() {
        // Only the exact text "true" counts as true, so "True" reads as false; validateImpl
        // rejects anything but true or false.
        return "true".equals(data);
    }

    @Override
    public String toPlSql(String template, String bindVariable) {
        // A boolean output writes a bare PL/SQL true or false; any other output writes the stored
        // yes or no value as a quoted string.
        if ("boolean".equals(outputType)) {
            return Transpiler.replaceAllSafely(template, bindVariable, booleanValue() ? "true" : "false");
        }
        // Quotes are doubled so the value stays one SQL literal: it's becomes 'it''s'.
        return Transpiler.replaceAllSafely(template, bindVariable, "'" + toString().replaceAll("'", "''") + "'");
    }

    @Override
    protected void validateImpl(Property property, PropertyType propertyType) throws APEXLangValidationException {
        if (!"true".equals(data) && !"false".equals(data)) {
            throw new APEXLangValidationException("Invalid boolean: " + data + ". Valid values are true and false");
        }
    }

    /**
     * The stored value: the yes value for true, the no value otherwise.
     */
    @Override
    public String toString() {
        return booleanValue() ? yesValue : noValue;
    }
}
