/*
 * Asks on the console for an administrator user name, then for that user's password, and returns
 * both as sys.user and sys.password. The console and the command options come from the Builder,
 * and the options give the default user name.
 */
package oracle.dbtools.installer.cli.install;

import oracle.dbtools.cmdline.Prompt;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.installer.api.InstallType;
import oracle.dbtools.installer.cli.InstallCommandLineMessages;
import oracle.dbtools.installer.conn.UserConnect;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Asks for the database user with administrator privileges and its password.
 */
public class InteractiveUserDetails extends BaseInteractive {
    private final CommandConsole console;
    private final SecureConfiguration cmdOptions;

    private InteractiveUserDetails(Builder builder) {
        this.console = builder.console;
        // A missing options map becomes an empty one, so the get with a default below always has a
        // map to read.
        this.cmdOptions = builder.cmdOptions == null ? ConfigurationMap.empty() : builder.cmdOptions;
    }

    public static Builder builder(CommandConsole console, Log log) {
        return new Builder(console);
    }

    /**
     * @param adb true for a cloud database, whose administrator is ADMIN (else SYS is offered)
     * @return sys.user and sys.password
     */
    public SecureConfiguration promptAdminUser(SecureConfiguration connInfo, boolean adb) throws Exception {
        // An admin-user option wins over the built-in default; without it, adb true gives ADMIN
        // and false gives SYS.
        String defaultUser = cmdOptions.get("admin-user", adb ? "ADMIN" : "SYS");
        String username = null;
        // checkUsername returns null for a blank answer, so the question repeats until a name is
        // given; an answer of sys comes back as SYS AS SYSDBA.
        while (username == null) {
            username = UserConnect.checkUsername(Prompt.builder().instruction(InstallCommandLineMessages.from("PROMPT_ADMIN_USER"))
                    .build().prompt(console, defaultUser).getText());
        }
        // The prompt names the normalised user, such as SYS AS SYSDBA, and asks with the transient
        // password type.
        Prompt passwordPrompt = Prompt.builder()
                .instruction(InstallCommandLineMessages.from("PROMPT_DB_PASSWORD", username), Prompt.Type.TRANSIENT_PASSWORD)
                .build();
        // The result holds only these two keys, and the password stays the secret the prompt
        // returned.
        return ConfigurationMap.builder().add("sys.user", username)
                .add("sys.password", passwordPrompt.prompt(console).getSecret()).build();
    }

    public static class Builder {
        private final CommandConsole console;
        private SecureConfiguration cmdOptions;

        Builder(CommandConsole console) {
            this.console = console;
        }

        public Builder cmdOptions(SecureConfiguration cmdOptions) {
            this.cmdOptions = cmdOptions;
            return this;
        }

        public Builder configuration(SecureConfiguration conf) {
            return this;
        }

        public Builder installType(InstallType installType) {
            return this;
        }

        public InteractiveUserDetails build() {
            return new InteractiveUserDetails(this);
        }
    }
}
