/*
 * Holds a date-time property value in its source text. Validation only checks that LocalDateTime
 * can parse it. toPlSql either quotes the text or wraps it in the shared to_date format from
 * Transpiler, then puts the result into the caller's template in place of the bind variable.
 */
package oracle.apexlang.core;

import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;

import oracle.apexlang.metametadata.Property;
import oracle.apexlang.metametadata.PropertyType;

/**
 * A date and time written as YYYY-MM-DDTHH:MI:SS, given to PL/SQL through to_date.
 */
public class APEXLangDateDataType extends APEXLangDataType {
    private String outputType;

    public APEXLangDateDataType(String value, String outputType) {
        super(value);
        this.outputType = outputType;
    }

    @Override
    public String toPlSql(String template, String bindVariable) {
        // As text the value is quoted as written; otherwise it is converted with to_date.
        if ("string".equals(outputType)) {
            // Single quotes are doubled so the value stays one SQL string literal: a'b becomes
            // 'a''b'.
            return Transpiler.replaceAllSafely(template, bindVariable, "'" + data.replaceAll("'", "''") + "'");
        }
        // The value first fills the date placeholder of the to_date format, and the finished
        // expression then fills the bind variable, so the template receives a complete call.
        String date = Transpiler.replaceAllSafely(Transpiler.PLSQL_PLACEHOLDER_TODATE_FORMAT,
                Transpiler.PLSQL_PLACEHOLDER_TODATE_DATE_VALUE, data);
        return Transpiler.replaceAllSafely(template, bindVariable, date);
    }

    @Override
    protected void validateImpl(Property property, PropertyType propertyType) throws APEXLangValidationException {
        try {
            // The parsed value is discarded; only whether parsing succeeds matters. A null value
            // raises NullPointerException, which is reported as the same invalid-date error.
            LocalDateTime.parse(data);
        } catch (DateTimeParseException | NullPointerException e) {
            throw new APEXLangValidationException("Invalid date: " + data + ". Expected format YYYY-MM-DDTHH:MI:SS");
        }
    }

    @Override
    public String toString() {
        return data;
    }
}
