package oracle.dbtools.common.util;

import java.net.MalformedURLException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import oracle.dbtools.common.CommonMessages;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;

/**
 * Help to validate various input.
 */
public class Validator {
    private static final Pattern PROFILE_PATTERN = Pattern.compile("^[a-zA-Z0-9-_]+$");

    /**
     * Checks if the input string is a valid integer
     * @param value
     * @return ValidateRespond object
     */
    public static ValidateRespond isValidInt(String value) {
        if (NullOrEmpty.nullOrEmpty(value)) return new ValidateRespond("ERR_NULL_OR_EMPTY");
        try {
            Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return new ValidateRespond("ERR_INT_OPTION");
        }
        return OK;
    }

    /**
     * Checks if the input string is a valid long
     * @param value
     * @return ValidateRespond object
     */
    public static ValidateRespond isValidLong(String value) {
        if (NullOrEmpty.nullOrEmpty(value)) return new ValidateRespond("ERR_NULL_OR_EMPTY");
        try {
            Long.parseLong(value);
        } catch (NumberFormatException e) {
            // This shares the integer error message with isValidInt.
            return new ValidateRespond("ERR_INT_OPTION");
        }
        return OK;
    }

    /**
     * Checks if the input string is a valid boolean
     * @param value
     * @return ValidateRespond object
     */
    public static ValidateRespond isValidBoolean(String value) {
        if (NullOrEmpty.nullOrEmpty(value)) return new ValidateRespond("ERR_NULL_OR_EMPTY");
        String normalValue = value.toLowerCase();
        // Case-insensitive, and only "true" or "false" are accepted. Values like "yes" or "1"
        // fail.
        return "true".equals(normalValue) || "false".equals(normalValue) ? OK : new ValidateRespond("ERR_BOOL_OPTION");
    }

    /**
     * Checks if the input string is a valid GatewayMode
     * @param value
     * @return ValidateRespond object
     */
    public static ValidateRespond isValidGatewayMode(String value) {
        if (NullOrEmpty.nullOrEmpty(value)) return new ValidateRespond("ERR_NULL_OR_EMPTY");
        try {
            GatewayMode.from(value);
        } catch (IllegalArgumentException e) {
            return new ValidateRespond("ERR_GATEWAY_MODE_OPTION");
        }
        return OK;
    }

    /**
     * Checks if the input string is valid as a database pool name.
     * Check if the input string contains only lowercase letters(a-z), numbers(0-9), and special characters(., _ -).
     * Uppercase letters, spaces, or any other special characters are not allowed.
     * @param value
     * @return ValidateRespond object
     */
    public static ValidateRespond isValidDBPool(String value) {
        if (NullOrEmpty.nullOrEmpty(value)) return new ValidateRespond("ERR_NULL_OR_EMPTY");
        String regEx = "^[a-z0-9-._]+$";
        // Both the character pattern and FilePathSyntax must accept the name.
        return value.matches(regEx) && FilePathSyntax.isValid(value, true) ? OK : new ValidateRespond("ERR_DBPOOL_OPTION");
    }

    /**
     * Checks if the input string is a valid URI
     * @param value
     * @return ValidateRespond object
     */
    public static ValidateRespond isValidURI(String value) {
        if (NullOrEmpty.nullOrEmpty(value)) return new ValidateRespond("ERR_NULL_OR_EMPTY");
        try {
            // Relative references such as "abc" parse, so this only checks the syntax.
            URI.create(value);
        } catch (IllegalArgumentException e) {
            return new ValidateRespond("ERR_URI_OPTION");
        }
        return OK;
    }


    /**
     * Checks if the input string is a valid URL
     * @param value
     * @return ValidateRespond object
     */
    public static ValidateRespond isValidURL(String value) {
        if (NullOrEmpty.nullOrEmpty(value)) return new ValidateRespond("ERR_NULL_OR_EMPTY");
        try {
            // toURL also rejects relative URIs and unknown schemes, which URI.create alone
            // accepts.
            URI.create(value).toURL();
        } catch (IllegalArgumentException | MalformedURLException e) {
            return new ValidateRespond("ERR_URL_OPTION");
        }
        return OK;
    }

    /**
     * Checks if the input string is valid for the context.path setting.
     * Check if the input string starts with '/', contains no "//" and is a valid URI.
     * @param value
     * @return ValidateRespond object
     */
    public static ValidateRespond isValidContextPath(String value) {
        if (NullOrEmpty.nullOrEmpty(value)) return new ValidateRespond("ERR_NULL_OR_EMPTY");
        // "/ords" passes, while "ords" and "/a//b" fail. A trailing slash such as "/ords/" is not
        // rejected here.
        return value.charAt(0) != '/' || value.contains("//") || !isValidURI(value).isValid() ?
                new ValidateRespond("ERR_CONTEXT_PATH_OPTION") : OK;
    }

    /**
     * Checks if the input string is valid as a file path.
     * Check if the input string is a valid file and not possibly treated as directory.
     * The file is not need to be available at that time.
     * @param value
     * @return ValidateRespond object
     */
    public static ValidateRespond isValidFile(String value) {
        if (NullOrEmpty.nullOrEmpty(value)) return new ValidateRespond("ERR_NULL_OR_EMPTY");
        try {
            Path path = Paths.get(value);
            // A path that does not exist passes. Only an existing directory, or a path string
            // Paths.get cannot parse, is rejected.
            if (Files.exists(path) && Files.isDirectory(path)){
                return new ValidateRespond("ERR_FILE_OPTION");
            }
        } catch (Exception ex) {
            return new ValidateRespond("ERR_FILE_OPTION");
        }
        return OK;
    }

    /**
     * Checks if the input string is valid as a directory path.
     * Check if the input string is a directory if exists
     * @param value
     * @return ValidateRespond object
     */
    public static ValidateRespond isValidDirectory(String value) {
        if (NullOrEmpty.nullOrEmpty(value)) return new ValidateRespond("ERR_NULL_OR_EMPTY");
        try {
            Path path = Paths.get(value);
            // A path that does not exist passes. Only an existing non-directory is rejected.
            if (Files.exists(path) && !Files.isDirectory(path)){
                return new ValidateRespond("ERR_FOLDER_OPTION");
            }
        } catch (Exception ex) {
            return new ValidateRespond("ERR_FOLDER_OPTION");
        }
        return OK;
    }

    static <E extends Enum<?>> ValidateRespond isValidEnum(Class<E> type, String value) {
        if (NullOrEmpty.nullOrEmpty(value)) return new ValidateRespond("ERR_NULL_OR_EMPTY");
        for (Enum ec : type.getEnumConstants()) {
            // Enum names match ignoring case, so "TRUE" and "true" are the same constant.
            if (ec.name().equalsIgnoreCase(value)) return OK;
        }
        // Built with the two-argument constructor, so the message is already formatted and is not
        // looked up again as a key. It lists the accepted names in lowercase.
        return new ValidateRespond(CommonMessages.from("ERR_ENUM_OPTION", Arrays.stream(type.getEnumConstants()).map(e -> e.name().toLowerCase()).collect(Collectors.joining(", "))).toString(), false);
    }

    /**
     * Checks if the input string is a valid String
     * @param value
     * @return ValidateRespond object
     */
    public static ValidateRespond isValidString(String value) {
        if (NullOrEmpty.nullOrEmpty(value)) return new ValidateRespond("ERR_NULL_OR_EMPTY");
        return OK;
    }

    /**
     * Checks if the input string is a valid DbToolsConnOCID
     * @param value
     * @return ValidateRespond object
     */
    public static ValidateRespond isValidDbToolsConnOcid(String value) {
    	String ocid = value;    	
        if (NullOrEmpty.nullOrEmpty(ocid)) return new ValidateRespond("ERR_NULL_OR_EMPTY");
		// Requires an "ocid" prefix with digits, two or three dot-terminated segments after the
		// connection type, and a final part of at least 60 letters or digits.
		Pattern ocid_pattern = Pattern.compile(
				"^(ocid[0-9]+[.])(databasetoolsconnection.)([a-zA-Z0-9-_]*[.]){2,3}(([a-zA-Z0-9]){60,})$");
		if (ocid_pattern.matcher(ocid).matches()) {
			return OK;
		} else {
			return new ValidateRespond("ERR_DBTOOLS_CONN_OPTION");
		}
    }

    /**
     * Checks if the input string is a valid OCI profile
     * @param profileName
     * @return ValidateRespond object
     */
    public static ValidateRespond isValidOCIProfile(String profileName) {
        // profileName must not be null, because it is not null-checked here. An empty name fails
        // since the pattern needs at least one letter, digit, '-' or '_'.
        if (!PROFILE_PATTERN.matcher(profileName).matches()) {
            return new ValidateRespond("INVALID_PROFILE_FORMAT");
        }
        return OK;
    }


    /**
     * Checks if the input string is a valid GraphQLConfigurationLevel
     * @param value
     * @return ValidateRespond object
     */
    public static ValidateRespond isValidGraphQLConfigurationLevel(String value) {
        if (NullOrEmpty.nullOrEmpty(value)) return new ValidateRespond("ERR_NULL_OR_EMPTY");
        try {
            GraphQLConfigurationLevel.from(value);
        } catch (IllegalArgumentException e) {
            return new ValidateRespond("ERR_GRAPHQL_LEVEL_OPTION");
        }
        return OK;
    }

    public static ValidateRespond isValid(ConfigurationSetting setting, String value) {
        if (NullOrEmpty.nullOrEmpty(value)) return new ValidateRespond("ERR_NULL_OR_EMPTY");
        // Primitive and wrapper types are checked alike. Any type other than boolean, int, long or
        // an enum passes with only the empty check.
        if (boolean.class == setting.type() || Boolean.class == setting.type()) return isValidBoolean(value);
        if (int.class == setting.type() || Integer.class == setting.type()) return isValidInt(value);
        if (long.class == setting.type() || Long.class == setting.type()) return isValidLong(value);
        if (Enum.class.isAssignableFrom(setting.type())) return isValidEnum(setting.type(), value);

        return OK;
    }

    public static String normalize(ConfigurationSetting setting, String value) {
        // Booleans and enums are lowercased so stored values match the case-insensitive forms
        // accepted by isValidBoolean and isValidEnum. A null setting or empty value is returned
        // unchanged.
        if (setting == null || NullOrEmpty.nullOrEmpty(value)) return value;
        if (Boolean.class == setting.type() || boolean.class == setting.type() || Enum.class.isAssignableFrom(setting.type()))
            return value.toLowerCase();
        return value;
    }

    /**
     * Respond object for validate action.
     */
    public static final class ValidateRespond {
        /**
         * Error message or No Error message string from Message Dictionary
         */
        private final String errorMessage;
        /**
         * is valid or not
         */
        private final boolean valid;

        /**
         * Constructor
         * @param errorIndex
         */
        private ValidateRespond(String errorIndex) {
            // Treats the argument as a message key and always marks the result invalid.
            this.errorMessage = CommonMessages.getString(errorIndex);
            this.valid = false;
        }

        private ValidateRespond(String errorMessage, boolean valid) {
            this.errorMessage = errorMessage;
            this.valid = valid;
        }

        /**
         * return is valid or not
         * @return
         */
        public boolean isValid() {
            return valid;
        }

        /**
         * Return Error message or No Error message string
         * @return
         */
        public String getMessage() {
            return errorMessage;
        }
    }

    /**
     * A single shared success instance, returned by every validator that passes.
     */
    public final static ValidateRespond OK= new ValidateRespond(CommonMessages.getString("ERR_NONE"), true);
}
