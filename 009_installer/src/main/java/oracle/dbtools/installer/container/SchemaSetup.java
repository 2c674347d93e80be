package oracle.dbtools.installer.container;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;

import oracle.dbtools.cmdline.Prompt;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.installer.api.InstallType;
import oracle.dbtools.installer.cli.InstallCommandLineMessages;
import oracle.dbtools.installer.config.SetupMessages;
import oracle.dbtools.installer.utils.InstallUtils;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The setup of a schema whose installed version a view of the schema tells (ORDS_VERSION, or
 * another one a subclass names). {@link #processParameters} logs in as the admin user of the
 * settings (sys.user, sys.password; asked again after a wrong password when interactive) and gives
 * the settings to act with.
 */
abstract class SchemaSetup extends GenericSetup {
    /**
     * Kept here as well as in the superclass, for the not-installed message and the confirmation
     * prompt.
     */
    private final CommandConsole console;
    private final String versionView;

    SchemaSetup(CommandConsole console, Log log, InstallType installType, boolean enableCDBRoot, String versionView) {
        super(console, log, installType, enableCDBRoot);
        this.console = console;
        this.versionView = versionView;
    }

    /**
     * A block giving the version the schema's version view holds, or null when there is none.
     */
    @Override
    protected String getSql(String schemaName) {
        // Any failure of the select (no such user, no view, no grant, more than one row) gives
        // null, so a missing schema reads as not installed rather than failing the setup. The
        // schema name is quoted; the view name goes in as it stands, so it must be a plain
        // identifier.
        return "declare\n"
                + "  l_version varchar2(255) := null;\n"
                + "begin\n"
                + "  begin\n"
                + "    execute immediate 'select version from " + InstallUtils.enquote(schemaName) + "." + versionView + "' into l_version;\n"
                + "  exception\n"
                + "    when others then\n"
                + "      l_version := null;\n"
                + "  end;\n"
                + "  ? := l_version;\n"
                + "end;\n";
    }

    @Override
    protected SecureConfiguration handleCallableStmt(CallableStatement callStmt) {
        try {
            // The block's only bind is the out parameter.
            callStmt.registerOutParameter(1, Types.VARCHAR);
            callStmt.execute();
            String version = callStmt.getString(1);
            // Null becomes "", so callers test with nullOrEmpty and read an empty version as not
            // installed.
            return ConfigurationMap.builder().add("schema.version", version == null ? "" : version).build();
        } catch (SQLException e) {
            // Only a failure to run the block itself lands here, because failures of the select
            // are caught inside it.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Nothing is uninstalled where nothing is installed; in a single database (not CDB$ROOT, where
     * GenericSetup asks) an interactive run asks to confirm.
     */
    @Override
    protected SecureConfiguration uninstall(Connection conn, SecureConfiguration installParams, Map<String, SecureConfiguration> containers)
            throws Exception {
        String version = null;
        // The last non-empty version wins; an empty one never clears an earlier one.
        for (SecureConfiguration values : containers.values()) {
            version = NullOrEmpty.nullOrEmpty(values.get("schema.version")) ? version : values.get("schema.version");
        }
        if (version == null) {
            console.println(SetupMessages.from("INFO_NOT_INSTALLED", installParams.get("product.name")));
            // With skip, the runner runs no schema statement; it connects only when the pool's
            // password or gateway user needs it.
            return ConfigurationMap.builder().add(installParams).add("installer", "skip").build();
        }
        SecureConfiguration params = super.uninstall(conn, installParams, containers);
        // Only a plain uninstall is confirmed. A cdb.uninstall, or a run that is not interactive,
        // goes ahead as the superclass gave it.
        if ("uninstall".equals(params.get("installer")) && InstallUtils.isInteractiveMode(installParams)
                && !confirmUninstall(params, version)) {
            // Declining keeps the other settings but turns the action into skip.
            return ConfigurationMap.builder().add(params).add("installer", "skip").build();
        }
        return params;
    }

    private boolean confirmUninstall(SecureConfiguration params, String version) throws IOException {
        console.println(SetupMessages.from("GENERIC_UNINSTALL_LOCAL",
                SetupMessages.format("GENERIC_CON_UNINSTALL", params.get("product.abbreviation"), version) + " (" + params.get("key.conName") + ")"));
        Prompt continuePrompt = Prompt.builder()
                .headingInstruction(InstallCommandLineMessages.from("GENERIC_PROMPT_CON_UNINSTALL", params.get("product.name")))
                .addOption(InstallCommandLineMessages.from("PROMPT_CON_INSTALL_YES"), new String[] {})
                .addOption(InstallCommandLineMessages.from("PROMPT_CON_INSTALL_NO"), new String[] {})
                .build();
        // Only option 1 (yes) confirms; any other answer, including the "2" passed to prompt,
        // keeps the schema.
        return "1".equals(continuePrompt.prompt(console, "2").getText());
    }
}
