package oracle.dbtools.common.install;

import oracle.dbtools.core.secrets.Secrets;
import oracle.dbtools.core.secrets.TextSecret;

/**
 * Values with a fixed meaning in the installer's settings.
 */
public final class InstallConstants {
    /**
     * The password that stands for "generate one": a setting holding it gets a new random
     * password when the schema is created.
     */
    public static final TextSecret GENERATE_PASSWORD = Secrets.instance().of("<generate>".toCharArray(), false);

    /**
     * Holds only constants and is never instantiated.
     */
    private InstallConstants() {
    }
}
