/*
 * Turns the aliases of a TNSNames listing into a console menu whose options each set one given
 * setting key to an alias. Instances come from the nested Builder, and promptTnsAliasList builds
 * the menu.
 */
package oracle.dbtools.installer.cli.install;

import oracle.dbtools.cmdline.Prompt;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.Translatables;
import oracle.dbtools.core.jdbc.tns.TNSNames;
import oracle.dbtools.installer.api.InstallType;
import oracle.dbtools.installer.cli.InstallCommandLineMessages;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The menu of the net service names (TNS aliases) of a wallet.
 */
public class InteractiveTnsConn extends BaseInteractive {

    private InteractiveTnsConn() {
    }

    public static Builder builder(CommandConsole console, Log log) {
        return new Builder();
    }

    /**
     * @return a menu with one option per alias, setting key to the alias; null when there are none
     */
    public Prompt promptTnsAliasList(TNSNames tnsNames, String key) {
        // A null or empty listing gives null rather than an empty menu, so callers must check the
        // result before prompting.
        if (tnsNames == null || tnsNames.isEmpty()) {
            return null;
        }
        Prompt.Builder menu = Prompt.builder().headingInstruction(InstallCommandLineMessages.from("PROMPT_TNS_ALIAS"));
        for (String alias : tnsNames.aliases()) {
            // Each alias is shown untranslated, and its option carries the pair {key, alias}: with
            // aliases a and b, picking option 2 sets key to b.
            menu.addOption(Translatables.notTranslatable(alias), new String[] {key, alias});
        }
        // The default, option 1, is the first alias in listing order.
        return menu.defaultValue("1").build();
    }

    public static class Builder {
        Builder() {
        }

        public Builder cmdOptions(SecureConfiguration cmdOptions) {
            return this;
        }

        public Builder installType(InstallType installType) {
            return this;
        }

        public InteractiveTnsConn build() {
            return new InteractiveTnsConn();
        }
    }
}
