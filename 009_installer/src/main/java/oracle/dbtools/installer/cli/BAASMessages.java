/*
 * Resolves BAAS-related message keys to localized text from a resource bundle that a single shared
 * instance loads once, for the default locale, when the class initializes. The static helpers all
 * delegate to that instance. A lookup for a key the bundle lacks returns the key wrapped in
 * exclamation marks instead of throwing. format fills placeholders through MessageFormat,
 * getInteger parses the text as a number, and from wraps a key and its arguments in a
 * TranslatableMessage without reading the bundle.
 */
package oracle.dbtools.installer.cli;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

public class BAASMessages {
  /**
   * Each constant's value equals its own name and is used as a bundle key by the lookup methods.
   */
  public static final String OPT_UNINSTALL_SPECIFY_DB_POOL_BAAS = "OPT_UNINSTALL_SPECIFY_DB_POOL_BAAS";
  public static final String VALUE_GENERATE_BAAS_ENC_KEY = "VALUE_GENERATE_BAAS_ENC_KEY";
  public static final String BAAS_COMMAND_DESCRIPTION = "BAAS_COMMAND_DESCRIPTION";
  public static final String OPT_CANCEL_CHG_BAAS_ENCRYPTION_KEY = "OPT_CANCEL_CHG_BAAS_ENCRYPTION_KEY";
  public static final String PROMPT_BAAS_ENCRYPTION_KEY = "PROMPT_BAAS_ENCRYPTION_KEY";
  public static final String HDR_PROMPT_MULTIPLE_POOL_EXCEEDED_BAAS_INSTALL = "HDR_PROMPT_MULTIPLE_POOL_EXCEEDED_BAAS_INSTALL";
  public static final String PRODUCT_NAME = "PRODUCT_NAME";
  public static final String OPT_GENERATE_BAAS_ENCRYPTION_KEY = "OPT_GENERATE_BAAS_ENCRYPTION_KEY";
  public static final String VALUE_SPECIFIED_BAAS_ENC_KEY = "VALUE_SPECIFIED_BAAS_ENC_KEY";
  public static final String HDR_PROMPT_MULTIPLE_POOL_EXCEEDED_BAAS_UNINSTALL = "HDR_PROMPT_MULTIPLE_POOL_EXCEEDED_BAAS_UNINSTALL";
  public static final String BAAS_INSTALL_DESCRIPTION = "BAAS_INSTALL_DESCRIPTION";
  public static final String OPT_SPECIFY_OWN_BAAS_ENCRYPTION_KEY = "OPT_SPECIFY_OWN_BAAS_ENCRYPTION_KEY";
  public static final String HDR_PROMPT_POOL_BAAS_UNINSTALL = "HDR_PROMPT_POOL_BAAS_UNINSTALL";
  public static final String OPT_UPGRADE_SPECIFY_DB_POOL_BAAS = "OPT_UPGRADE_SPECIFY_DB_POOL_BAAS";
  public static final String OPT_BAAS_ENC_KEY = "OPT_BAAS_ENC_KEY";
  public static final String HDR_PROMPT_POOL_BAAS_INSTALL = "HDR_PROMPT_POOL_BAAS_INSTALL";
  public static final String HDR_PROMPT_BAAS_ENCRYPTION_KEY = "HDR_PROMPT_BAAS_ENCRYPTION_KEY";
  public static final String OPT_BAAS_FEATURE = "OPT_BAAS_FEATURE";
  private static final String BUNDLE_NAME =
    "oracle.dbtools.installer.cli.BAASMessages";
  /**
   * Built during class initialization, so a bundle that cannot be found makes initialization of
   * the class fail.
   */
  private static final BAASMessages INSTANCE = new BAASMessages();

  		private final ResourceBundle m_bundle;

  private BAASMessages()
  {
    super();

    // Bound to the default locale at construction; a later change of default locale does not reach
    // this bundle.
    m_bundle = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(), BAASMessages.class.getClassLoader());
  }

  public static TranslatableMessage from(String messageId)

  { return from(messageId, new Object[0]); }

  public static TranslatableMessage from(String messageId, Object... arguments)

  {
    // Only records this class, the key and the arguments; no bundle text is read at this point.
    return new TranslatableMessage(BAASMessages.class, messageId, "", arguments);
  }

  protected String getStringImpl(String key)
  {
    try
    {
      return this.m_bundle.getString(key);
    }
    catch (MissingResourceException e)
    {
    }
    // A missing key such as FOO yields the marker !FOO!, so gaps show up in output instead of
    // throwing.
    return new StringBuilder().append("!").append(key).append("!").toString();
  }

  public static String getString(String key)
  {
    return INSTANCE.getStringImpl(key);
  }

  public static String get(String key)
  {
    return getString(key);
  }

  protected String formatImpl(String key, Object... arguments)
  {
    try
    {
      // A missing key is caught below, but a malformed pattern still makes MessageFormat throw
      // IllegalArgumentException out of this method.
      return MessageFormat.format(this.m_bundle.getString(key), arguments);
    }
    catch (MissingResourceException e) {
    }
    return new StringBuilder().append("!").append(key).append("!").toString();
  }

  public static String format(String key, Object... arguments)
  {
    return INSTANCE.formatImpl(key, arguments);
  }

  public final Integer getIntegerImpl(String key)
  {
    String s = getStringImpl(key);
    // A single-letter value such as "Y" returns its character code, 89; any other text must parse
    // as an integer, so a !key! marker from a missing key throws NumberFormatException.
    if ((s.length() == 1) && (Character.isLetter(s.charAt(0))))
    {
      return new Integer(s.charAt(0));
    }
    return Integer.valueOf(s);
  }

  public static Integer getInteger(String key)
  {
    return INSTANCE.getIntegerImpl(key);
  }

  public static ResourceBundle getBundle(Locale locale)
  {
    // Loads a separate bundle for the given locale, using the default locale for null; the shared
    // instance is unaffected.
    return ResourceBundle.getBundle(BUNDLE_NAME, (locale == null) ? Locale.getDefault() : locale, BAASMessages.class.getClassLoader());
  }

  public static ResourceBundle getBundle()
  {
    return INSTANCE.m_bundle;
  }
}
