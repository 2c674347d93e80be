/*
 * Asks for the settings an install needs beyond the connection. Only a BAAS install has one: the
 * feature's encryption key, stored under baas.encryption.secret. The builder takes the pool's
 * current settings, which decide whether keeping an existing key is offered. It also takes the
 * install type, which decides whether anything is asked at all.
 */
package oracle.dbtools.installer.cli.install;

import oracle.dbtools.cmdline.Prompt;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.TextOrTextSecret;
import oracle.dbtools.common.util.SecretsUtil;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.installer.api.InstallType;
import oracle.dbtools.installer.cli.BAASMessages;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The settings an install asks for besides the connection: for the BAAS feature, its encryption
 * key. Other install types have none.
 */
public class InteractiveMultipleOptions extends BaseInteractive {
    /** The pool setting holding the BAAS feature's encryption key. */
    public static final String BAAS_ENCRYPTION_KEY = "baas.encryption.secret";

    private final CommandConsole console;
    /**
     * Stays null when configuration was not called, and then the keep entry is not offered.
     */
    private final SecureConfiguration conf;
    private final InstallType installType;

    private InteractiveMultipleOptions(Builder builder) {
        this.console = builder.console;
        this.conf = builder.conf;
        this.installType = builder.installType;
    }

    /**
     * The last two arguments are not used.
     */
    public static Builder builder(CommandConsole console, Log log, Object settings, Object features) {
        return new Builder(console);
    }

    /**
     * @return the settings chosen: for a BAAS install, the encryption key (generated, typed, or
     *     none to keep the pool's current key)
     */
    public SecureConfiguration multipleSettingsOptions() throws Exception {
        // Any other type, UNINSTALL_BAAS included, returns an empty map without prompting.
        if (installType != InstallType.INSTALL_BAAS) {
            return ConfigurationMap.empty();
        }
        // Entries are numbered in the order they are added, so the default "1" is generate and "2"
        // is specify.
        Prompt.Builder menu = Prompt.builder()
                .headingInstruction(BAASMessages.from("HDR_PROMPT_BAAS_ENCRYPTION_KEY"))
                .addOption(BAASMessages.from("OPT_GENERATE_BAAS_ENCRYPTION_KEY"), new String[] {"baas.key", "generate"})
                .addOption(BAASMessages.from("OPT_SPECIFY_OWN_BAAS_ENCRYPTION_KEY"), new String[] {"baas.key", "specify"})
                .defaultValue("1");
        // Keeping is offered, as a third entry, only when the pool already holds a key.
        if (conf != null && conf.containsKey(BAAS_ENCRYPTION_KEY)) {
            menu.addOption(BAASMessages.from("OPT_CANCEL_CHG_BAAS_ENCRYPTION_KEY"), new String[] {"baas.key", "keep"});
        }
        Prompt keyMenu = menu.build();
        // The chosen entry's baas.key value is generate, specify or keep.
        String choice = keyMenu.getOptionSettings(keyMenu.prompt(console).getText()).get("baas.key");
        if ("generate".equals(choice)) {
            return ConfigurationMap.builder().add(BAAS_ENCRYPTION_KEY, SecretsUtil.generateBAASEncryptionKey()).build();
        } else if ("specify".equals(choice)) {
            // The key is read with the PASSWORD prompt type, and its secret form is what gets
            // stored.
            TextOrTextSecret key = Prompt.builder()
                    .instruction(BAASMessages.from("PROMPT_BAAS_ENCRYPTION_KEY"), Prompt.Type.PASSWORD).build().prompt(console);
            return ConfigurationMap.builder().add(BAAS_ENCRYPTION_KEY, key.getSecret()).build();
        }
        // For keep, the result holds no key setting at all.
        return ConfigurationMap.empty();
    }

    /**
     * Call configuration with the pool's settings so the keep entry can appear, and installType so
     * that a BAAS install prompts at all.
     */
    public static class Builder {
        private final CommandConsole console;
        private SecureConfiguration conf;
        private InstallType installType;

        Builder(CommandConsole console) {
            this.console = console;
        }

        public Builder cmdOptions(SecureConfiguration cmdOptions) {
            return this;
        }

        public Builder configuration(SecureConfiguration conf) {
            this.conf = conf;
            return this;
        }

        public Builder installType(InstallType installType) {
            this.installType = installType;
            return this;
        }

        public Builder installParams(SecureConfiguration installParams) {
            return this;
        }

        public InteractiveMultipleOptions build() {
            return new InteractiveMultipleOptions(this);
        }
    }
}
