package oracle.apexlang.core;

/**
 * A value that breaks a rule of its property; without a type it is an invalid property.
 */
public class APEXLangValidationException extends APEXLangException {
    private final APEXLangSyntaxError.ErrorType errorType;

    public APEXLangValidationException(String message) {
        // Defaults to INVALID_PROPERTY; the boolean, date and integer checks throw without a type.
        this(message, APEXLangSyntaxError.ErrorType.INVALID_PROPERTY);
    }

    public APEXLangValidationException(String message, APEXLangSyntaxError.ErrorType errorType) {
        super(message);
        this.errorType = errorType;
    }

    public APEXLangSyntaxError.ErrorType getErrorType() {
        return errorType;
    }
}
