/*
 * Static checks shared by the validators, each appending a formatted message to the caller's list
 * instead of throwing. Most checks treat a null value as "not set" and skip it. validateRouteValue
 * is the exception: it reports null as an error. The regex patterns are compiled once as static
 * finals.
 */
package oracle.dbtools.ocs.configuration.validator;

import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonValidationHelper {
    public static void checkCorrectRefreshDuration(List<String> error, String fieldName, String value) {
        if(value == null) return;
        Matcher matcher = TIME_DURATION_PATTERN.matcher(value);
        // The pattern is anchored with ^ and $, so find() must match the whole string. "30s",
        // "-5m" and "10" pass, and "5 min" fails.
        if (!matcher.find())
            error.add(String.format("Syntactically incorrect time duration value for %s", fieldName));
    }

    public static void checkFilePath(List<String> errors, String fieldName, String value) {
        if(value == null) return;
        try {
            // Only the path syntax is parsed. The file is never checked for existence.
            Paths.get(value);
        } catch (InvalidPathException e) {
            errors.add(String.format("Invalid file path syntax for %s. ", fieldName));
        }
    }
    public static void checkGreaterThanOrEqualToZero(List<String> errors, String fieldName, Integer value) {
        // Null is skipped and zero passes, so only negative values are reported.
        if (value!= null && value<0){
            errors.add(String.format("%s must be equal and greater than 0.", fieldName));
        }
    }
    public static void validateAlphaNumericUnderscore(List<String> errors, String fieldName, String value) {
        if(value == null) return;
        // The value must start with a letter, so "1a" and "_x" are rejected.
        Matcher matcher = ALPHANUMERIC_UNDERSCORE_NAME.matcher(value);
        if(!matcher.find()){
            errors.add(String.format("Invalid value %s for %s.", value, fieldName));
        }
    }

    public static void validateRouteValue(List<String> errors, String fieldName, String value) {
        if(value == null) {
            errors.add(String.format("Invalid value for %s. It cannot be null", fieldName));
        }else{
            Matcher matcher = POOL_ROUTE_VALUE_PATTERN.matcher(value);
            if(!matcher.find()){
                errors.add(String.format("Invalid value %s for %s.", value, fieldName));
            }
        }
    }



    private static final Pattern ALPHANUMERIC_UNDERSCORE_NAME = Pattern.compile("^[a-zA-Z][a-zA-Z0-9_]*$");
    /**
     * The hyphen follows the range 0-9, so it is a literal hyphen, not a range.
     */
    private static final Pattern POOL_ROUTE_VALUE_PATTERN = Pattern.compile("^[a-zA-Z0-9-._]+$");
    /**
     * The unit suffix is optional, so a bare signed integer is accepted.
     */
    private static final Pattern TIME_DURATION_PATTERN = Pattern.compile("^[+-]?\\d+(d|h|m|s|ms|us|ns)?$");
}
