/*
 * Resolves vector-search message keys against a resource bundle that a single shared instance
 * loads once for the default locale, and the static helpers delegate to that instance. A missing
 * key gives the key wrapped in exclamation marks instead of an exception, for both plain lookup
 * and MessageFormat formatting. The from methods build a TranslatableMessage tied to this class
 * and key so it can be resolved later.
 */
package oracle.dbtools.rest.vectors;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

public class VectorSearchMessages {

    // VECTOR SEARCH ERRORS
    public static final String MISSING_VECTOR_PROPERTY = "MISSING_VECTOR_PROPERTY";
    public static final String VECTOR_COLUMN_NOT_PROVIDED = "VECTOR_COLUMN_NOT_PROVIDED";
    public static final String INVALID_DISTANCE_METRIC_VALUE = "INVALID_DISTANCE_METRIC_VALUE";
    public static final String INVALID_PARAMETER_DATA_TYPE = "INVALID_PARAMETER_DATA_TYPE";
    public static final String MISSING_VECTOR_COLUMNS = "MISSING_VECTOR_COLUMNS";
    public static final String INVALID_COLUMN_NAME = "INVALID_COLUMN_NAME";

    private static final String BUNDLE_NAME = "oracle.dbtools.rest.vectors.VectorSearchMessages";

    /**
     * Created when the class initializes, so the bundle lookup runs then, and a missing bundle
     * makes class initialization fail.
     */
    private static final VectorSearchMessages INSTANCE = new VectorSearchMessages();
    private final ResourceBundle m_bundle;

    private VectorSearchMessages() {
        m_bundle = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(), VectorSearchMessages.class.getClassLoader());
    }

    public static TranslatableMessage from(String messageId) {
        // Passes an empty argument array, so the message carries no substitutions.
        return from(messageId, new Object[0]);
    }

    public static TranslatableMessage from(String messageId, Object... arguments) {
        return new TranslatableMessage(VectorSearchMessages.class, messageId, "", arguments);
    }

    protected String getStringImpl(String key) {
        try {
            return m_bundle.getString(key);
        } catch (MissingResourceException e) {
            return "!" + key + "!";
        }
    }

    public static String getString(String key) {
        return INSTANCE.getStringImpl(key);
    }

    public static String get(String key) {
        return getString(key);
    }

    protected String formatImpl(String key, Object... arguments) {
        try {
            // The bundle text is a MessageFormat pattern, so a pattern "Column {0}" with argument
            // "X" gives "Column X".
            return MessageFormat.format(m_bundle.getString(key), arguments);
        } catch (MissingResourceException e) {
            return "!" + key + "!";
        }
    }

    public static String format(String key, Object... arguments) {
        return INSTANCE.formatImpl(key, arguments);
    }

    public final Integer getIntegerImpl(String key) {
        String s = getStringImpl(key);
        // A one-letter value gives its character code ("A" gives 65). Anything else is parsed as
        // decimal, so the "!KEY!" text for a missing key throws NumberFormatException.
        if (s.length() == 1 && Character.isLetter(s.charAt(0))) {
            return Integer.valueOf(s.charAt(0));
        } else {
            return Integer.valueOf(s);
        }
    }

    public static Integer getInteger(String key) {
        return INSTANCE.getIntegerImpl(key);
    }

    public static ResourceBundle getBundle(Locale locale) {
        // A null locale falls back to the default, and each call does a fresh lookup instead of
        // reusing the shared bundle.
        return ResourceBundle.getBundle(BUNDLE_NAME, locale == null ? Locale.getDefault() : locale, VectorSearchMessages.class.getClassLoader());
    }

    public static ResourceBundle getBundle() {
        return INSTANCE.m_bundle;
    }
}
