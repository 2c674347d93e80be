package oracle.dbtools.core.l8n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The lookups of a message bundle class: the bundle is loaded once, with the default locale of
 * that time, and a missing key comes back as "!key!".
 */
public abstract class MessagesBase {
    private final ResourceBundle bundle;

    protected MessagesBase(String bundleName, ClassLoader loader) {
        // The locale is fixed here, so later changes to the default locale are not seen.
        this.bundle = ResourceBundle.getBundle(bundleName, Locale.getDefault(), loader);
    }

    protected ResourceBundle getResourceBundle() {
        return bundle;
    }

    protected String getStringImpl(String key) {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            // A missing key shows as "!key!" instead of failing, so the gap is visible in the
            // output.
            return '!' + key + '!';
        }
    }

    /**
     * MessageFormat treats single quotes as escapes, so texts used here need doubled quotes.
     */
    protected String formatImpl(String key, Object... arguments) {
        try {
            return MessageFormat.format(bundle.getString(key), arguments);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }

    /**
     * A single letter gives its character code; other text must be a number.
     */
    protected Integer getIntegerImpl(String key) {
        String text = getStringImpl(key);
        // For example, "N" gives 78.
        if (text.length() == 1 && Character.isLetter(text.charAt(0))) {
            return (int) text.charAt(0);
        }
        // A missing key yields "!key!", which is not a number, so this throws
        // NumberFormatException.
        return Integer.valueOf(text);
    }
}
