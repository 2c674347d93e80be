/*
 * Describes a compilation error, tagged with an ErrorType so callers such as the suggestion
 * provider can react to particular kinds. The position and suggestion data are held by the
 * APEXLangAlert base class. Besides the full constructor, there is one constructor that takes its
 * position from a component and a factory method that takes it from a raw parameter.
 */
package oracle.apexlang.core;

import java.util.List;

public class APEXLangSyntaxError extends APEXLangAlert {

    /**
     * The suggestion provider treats INVALID_PROPERTY and MISSING_PROPERTY_VALUE specially when
     * choosing what to offer at the cursor.
     */
    public enum ErrorType {
        SYNTAX, INVALID_PROPERTY, PLUGIN_NOT_FOUND, LOV_NOT_FOUND, MISSING_REQUIRED_PROPERTY, REFERENCE_NOT_FOUND,
        PLSQL_ERROR, VALUE_NOT_UPPERCASE, VALUE_NOT_LOWERCASE, DEPLOYMENT_OVERRIDE_ERROR, ADDING_DEFAULTS_ERROR,
        DEPRECATED_PROPERTY_ERROR, MINIMUM_COMPONENTS_ERROR, MAXIMUM_COMPONENTS_ERROR, DUPLICATED_COMPONENT,
        MISSING_PROPERTY_VALUE
    }

    private ErrorType errorType;

    public APEXLangSyntaxError(int line, int column, String msg, int startCharIndex, String offendingSymbol, int start,
                               int end, String filename, ErrorType errorType, List<APEXLangSuggestion> suggestions) {
        super(line, column, msg, startCharIndex, offendingSymbol, start, end, filename, suggestions);
        this.errorType = errorType;
    }

    /**
     * Covers the whole component range, uses the range start as the start character index, has an
     * empty offending symbol and carries no suggestions.
     */
    public APEXLangSyntaxError(Component component, String msg, ErrorType errorType) {
        this(component.getLine(), component.getColumn(), msg, component.getRange().getStart(), "",
                component.getRange().getStart(), component.getRange().getEnd(), component.getFilename(), errorType,
                null);
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    /**
     * The message is always wrapped as "Invalid property (message): key", whatever errorType is
     * given. The raw parameter's key is the offending symbol, and its start and end give the
     * range.
     */
    public static APEXLangSyntaxError buildError(String message, APEXLangSyntaxError.ErrorType errorType, RawParameter rawParameter, String filename,
                                                 List<APEXLangSuggestion> suggestions) {
        return new APEXLangSyntaxError(rawParameter.getLine(), rawParameter.getColumn(),
                "Invalid property (" + message + "): " + rawParameter.getKey(), rawParameter.getStart(),
                rawParameter.getKey(), rawParameter.getStart(), rawParameter.getEnd(), filename, errorType, suggestions);
    }

}
