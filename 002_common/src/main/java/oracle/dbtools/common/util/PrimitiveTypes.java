package oracle.dbtools.common.util;

import java.util.Locale;

import oracle.dbtools.plugin.api.conf.TimeDuration;

public final class PrimitiveTypes {

    private PrimitiveTypes() {
    }

    /**
     * @return true for a decimal number such as 12, -3 or 4.5
     */
    public static boolean isNumeric(String value) {
        // Digits are required on both sides of a point, so ".5", "5." and "+5" are not numeric.
        return value != null && value.matches("-?\\d+(\\.\\d+)?");
    }

    /**
     * @return the text as a value of the type: a primitive or its box, a String, a TimeDuration or
     *         an enum (by name, any case); null text gives null
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> T valueOf(String value, Class<T> type) {
        if (value == null) {
            return null;
        }
        // Only the parsed types use the trimmed text.
        String text = value.trim();
        Object result;
        if (type == boolean.class || type == Boolean.class) {
            // This never throws: anything but "true", in any case, gives false.
            result = Boolean.valueOf(text);
        } else if (type == int.class || type == Integer.class) {
            // Malformed or out-of-range text throws NumberFormatException; the same holds for long
            // and double.
            result = Integer.valueOf(text);
        } else if (type == long.class || type == Long.class) {
            result = Long.valueOf(text);
        } else if (type == double.class || type == Double.class) {
            result = Double.valueOf(text);
        } else if (type == TimeDuration.class) {
            result = TimeDuration.parse(text);
        } else if (type.isEnum()) {
            // Upper-casing with Locale.ROOT keeps the default locale out of it; constants must be
            // named in upper case.
            result = Enum.valueOf((Class<Enum>) type, text.toUpperCase(Locale.ROOT));
        } else {
            // Any other type, String included, gets the original untrimmed text.
            result = value;
        }
        return (T) result;
    }
}
