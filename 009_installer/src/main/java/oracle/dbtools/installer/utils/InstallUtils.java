package oracle.dbtools.installer.utils;

import java.security.SecureRandom;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.TextOrTextSecret;
import oracle.dbtools.common.util.SecretsUtil;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Small helpers of the installer's setup.
 */
public final class InstallUtils {
    /**
     * The first 24 characters are the upper case letters and the other 25 are lower case;
     * generatePassword depends on that split. I, O and l are not among them.
     */
    private static final String LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
    /**
     * 0 and 1 are not among the digits.
     */
    private static final String DIGITS = "23456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private InstallUtils() {
    }

    /**
     * @return the name as a quoted SQL identifier, such as "PDB1"
     */
    public static String enquote(String name) {
        // Embedded quotes are doubled, so a"b becomes "a""b". A null name throws.
        return '"' + name.replace("\"", "\"\"") + '"';
    }

    /**
     * @return whether the user answers prompts (install.mode is install.interactive)
     */
    public static boolean isInteractiveMode(SecureConfiguration params) {
        return params != null && "install.interactive".equals(params.get("install.mode"));
    }

    /**
     * Logs the settings (secrets masked), each line after the title.
     */
    public static void lookValues(Log log, SecureConfiguration params, String title) {
        if (log == null || params == null) {
            return;
        }
        StringBuilder lines = new StringBuilder(title);
        for (String name : params) {
            TextOrTextSecret value = params.getTextOrTextSecret(name);
            // A secret setting shows as stars, never as its text.
            lines.append("\n  ").append(name).append('=').append(value != null && value.isSecret() ? "*****" : params.get(name));
        }
        log.fine(lines.toString());
    }

    /**
     * @return a new random password of 20 letters and digits, starting with a letter and holding
     *     upper and lower case letters and digits
     */
    public static TextSecret generatePassword() {
        char[] password = new char[20];
        // Indexes 0 to 23 hold only upper case letters.
        password[0] = LETTERS.charAt(RANDOM.nextInt(24));
        // Indexes 24 to 48 hold only lower case letters.
        password[1] = LETTERS.charAt(24 + RANDOM.nextInt(LETTERS.length() - 24));
        // The first three characters make sure each kind is present. The other 17 come from all 57
        // characters.
        password[2] = DIGITS.charAt(RANDOM.nextInt(DIGITS.length()));
        String all = LETTERS + DIGITS;
        for (int i = 3; i < password.length; i++) {
            password[i] = all.charAt(RANDOM.nextInt(all.length()));
        }
        return SecretsUtil.toTextSecret(password, true);
    }
}
