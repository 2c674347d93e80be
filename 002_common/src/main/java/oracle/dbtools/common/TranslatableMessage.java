package oracle.dbtools.common;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * A message of a bundle: the bundle named after its class, the message's key, a text to use when
 * the bundle lacks the key, and the values for its placeholders.
 */
public class TranslatableMessage implements Translatable {
    private final Class<?> bundleClass;
    private final String id;
    private final String defaultText;
    private final Object[] args;

    public TranslatableMessage(Class<?> bundleClass, String id, String defaultText, Object... args) {
        this.bundleClass = bundleClass;
        this.id = id;
        this.defaultText = defaultText;
        // The array is kept as given and is only formatted in toString.
        this.args = args;
    }

    public String id() {
        return id;
    }

    /**
     * A key missing from the bundle gives the default text, or "!key!" when that is empty.
     */
    @Override
    public String toString() {
        String pattern;
        try {
            // The bundle is looked up on every call, in the current default locale, through the
            // class's own loader.
            pattern = ResourceBundle.getBundle(bundleClass.getName(), Locale.getDefault(), bundleClass.getClassLoader())
                    .getString(id);
        } catch (MissingResourceException e) {
            pattern = defaultText == null || defaultText.isEmpty() ? '!' + id + '!' : defaultText;
        }
        // The fallback is formatted too, so quotes and braces in a default text follow
        // MessageFormat rules. For example, "it''s {0}" with 5 gives "it's 5".
        return MessageFormat.format(pattern, args);
    }
}
