/*
 * Gives static access to one localized message bundle, whose name matches this class's full name
 * and which uses this class's class loader. Every static method delegates to one shared instance.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.settings;

import java.util.ResourceBundle;

import oracle.dbtools.core.l8n.MessagesBase;

public class SettingMessages extends MessagesBase {
    public static final String SETTING_NOT_FOUND = "SETTING_NOT_FOUND";
    public static final String SQLCL_VERSION = "SQLCL_VERSION";

    private static final String BUNDLE_NAME =
            "oracle.dbtools.raptor.newscriptrunner.commands.settings.SettingMessages";

    /**
     * Created once when the class is initialized; the private constructor keeps it the only
     * instance.
     */
    private static final SettingMessages INSTANCE = new SettingMessages();

    private SettingMessages() {
        super(BUNDLE_NAME, SettingMessages.class.getClassLoader());
    }

    public static ResourceBundle getBundle() {
        return INSTANCE.getResourceBundle();
    }

    public static String getString(final String key) {
        return INSTANCE.getStringImpl(key);
    }

    /**
     * Alias of getString with the same result.
     */
    public static String get(final String key) {
        return getString(key);
    }

    /**
     * The arguments are passed with the key to formatImpl.
     */
    public static String format(final String key, final Object... arguments) {
        return INSTANCE.formatImpl(key, arguments);
    }

    public static Integer getInteger(final String key) {
        return INSTANCE.getIntegerImpl(key);
    }
}
