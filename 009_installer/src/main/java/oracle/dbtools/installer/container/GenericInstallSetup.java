/*
 * For each container, installOrUpgrade reads schema.version. It picks install when that is empty,
 * stops with an error when the inherited version check rejects it, and otherwise upgrades or skips
 * through upgradeOrSkip, which asks an interactive run and uses a default otherwise. The
 * per-container choices are folded into one installer value and a pipe-joined containers.info
 * string on a copy of the settings.
 */
package oracle.dbtools.installer.container;

import java.sql.Connection;
import java.util.Map;

import oracle.dbtools.cmdline.Prompt;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.installer.config.SetupMessages;
import oracle.dbtools.installer.utils.InstallUtils;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Decides, container by container, whether to install the schema (none installed), upgrade it (an
 * earlier version installed) or skip it (the product's version installed). Where a version is
 * installed an interactive run is asked, offering the upgrade first only when it is earlier. A
 * version later than the product's is an error.
 */
public class GenericInstallSetup extends CdbPdbInfo {
    /**
     * The option numbers follow the menu in upgradeOrSkip: upgrade is added first, so it is 1, and
     * skip is 2.
     */
    private static final String CHOICE_UPGRADE = "1";
    private static final String CHOICE_SKIP = "2";

    private final CommandConsole console;

    private GenericInstallSetup(CommandConsole console) {
        this.console = console;
    }

    public static Builder builder(CommandConsole console, Log log) {
        return new Builder(console);
    }

    /**
     * @return the settings with installer (install, upgrade or skip; cdb.install for several
     *     containers), schema.version (the version installed, empty for none) and containers.info
     */
    public SecureConfiguration installOrUpgrade(Connection conn, SecureConfiguration installParams, Map<String, SecureConfiguration> containers)
            throws Exception {
        String productVersion = installParams.get("product.version");
        StringBuilder conInfo = new StringBuilder();
        // Stays skip when containers is empty or when every container is skipped.
        String installer = "skip";
        // Overwritten for each container, so the result's schema.version is that of the last
        // container visited, and it may be empty.
        String version = "";
        for (Map.Entry<String, SecureConfiguration> container : containers.entrySet()) {
            version = container.getValue().get("schema.version", "");
            String action;
            if (NullOrEmpty.nullOrEmpty(version)) {
                action = "install";
            } else if (isInvalidProductVersion(version, productVersion)) {
                throw new InstallerException(SetupMessages.format("ERR_SCHEMA_VERSION_LATER", installParams.get("product.name"),
                        version, productVersion));
            } else {
                // isUpgrade decides only the default answer: true makes upgrade the default, and
                // false makes skip the default.
                action = upgradeOrSkip(installParams, version, isUpgrade(version, productVersion));
            }
            // A skip leaves the earlier value; any other action sets cdb.install when there are
            // several containers, and the action itself otherwise. Example: A upgrade and B skip
            // give cdb.install, and a single container needing install gives install.
            installer = "skip".equals(action) ? installer : containers.size() > 1 ? "cdb.install" : action;
            // Entries are joined with |, so two containers give the info of A, then |, then the
            // info of B; every container is listed, whether skipped or not.
            conInfo.append(conInfo.length() == 0 ? "" : "|").append(formatContainerInfo(container.getKey(), action, version));
        }
        return ConfigurationMap.builder().add(installParams).add("installer", installer).add("schema.version", version)
                .add("containers.info", conInfo.toString()).build();
    }

    private String upgradeOrSkip(SecureConfiguration installParams, String version, boolean earlier) throws Exception {
        String defaultChoice = earlier ? CHOICE_UPGRADE : CHOICE_SKIP;
        // Without interactive mode the default stands, so an earlier version is upgraded and any
        // other version is skipped.
        if (InstallUtils.isInteractiveMode(installParams)) {
            Prompt prompt = Prompt.builder()
                    .headingInstruction(SetupMessages.from("PROMPT_SCHEMA_INSTALLED", installParams.get("product.name"), version,
                            installParams.get("product.version")))
                    .addOption(SetupMessages.from("OPT_SCHEMA_UPGRADE", installParams.get("product.version")), new String[] {})
                    .addOption(SetupMessages.from("OPT_SCHEMA_SKIP"), new String[] {})
                    .build();
            // The answer text replaces the default, and only 1 means upgrade.
            defaultChoice = prompt.prompt(console, defaultChoice).getText();
        }
        return CHOICE_UPGRADE.equals(defaultChoice) ? "upgrade" : "skip";
    }

    public static class Builder {
        private final CommandConsole console;

        Builder(CommandConsole console) {
            this.console = console;
        }

        public GenericInstallSetup build() {
            return new GenericInstallSetup(console);
        }
    }
}
