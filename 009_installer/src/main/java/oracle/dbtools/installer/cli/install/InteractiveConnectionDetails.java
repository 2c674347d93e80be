/*
 * Asks how the database is reached. It also offers static helpers that read connection settings
 * from a pool's settings, from the db-* options or from a custom URL, and that compare a host name
 * with the database server. Each prompt's default comes from getConnectionDefaultValue over the
 * options and the pool settings, then from a fixed fallback. connectionDetails asks for the
 * connection type first, then for either the URL or the host, port and service name.
 */
package oracle.dbtools.installer.cli.install;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.cmdline.Prompt;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.util.Arrays;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Validator;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.installer.api.InstallType;
import oracle.dbtools.installer.cli.InstallCommandLineMessages;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Asks how to reach the database: host name, port and service name, or a JDBC URL. The command
 * line options (db-hostname, db-port, db-servicename, db-sid, db-custom-url) and the pool's
 * settings give the defaults.
 */
public class InteractiveConnectionDetails extends BaseInteractive {
    /** The settings that say how a pool reaches its database. */
    public static final Set<String> CONNECTION_SETTINGS = Arrays.asSet("db.connectionType", "db.hostname", "db.port",
            "db.servicename", "db.sid", "db.customURL", "db.databaseToolsConnection", "db.authProvider", "db.ociProfile");
    /** Command line options and the connection settings they give. */
    private static final String[][] OPTIONS = {{"db-hostname", "db.hostname"}, {"db-port", "db.port"},
            {"db-servicename", "db.servicename"}, {"db-sid", "db.sid"}, {"db-custom-url", "db.customURL"}};
    private static final Pattern URL = Pattern.compile("@(?://)?([^:/?]+)(?::(\\d+))?(?:/([^:?]+)|:([^:/?]+))?");

    private final CommandConsole console;
    private final SecureConfiguration cmdOptions;
    private final SecureConfiguration conf;

    private InteractiveConnectionDetails(Builder builder) {
        this.console = builder.console;
        // cmdOptions is never null after this, so lookups need no check. conf stays null when
        // configuration was not called on the builder.
        this.cmdOptions = builder.cmdOptions == null ? ConfigurationMap.empty() : builder.cmdOptions;
        this.conf = builder.conf;
    }

    public static Builder builder(CommandConsole console, Log log) {
        return new Builder(console);
    }

    /**
     * @return db.connectionType (basic or customurl) with db.hostname, db.port and db.servicename,
     *     or with db.customURL
     */
    public SecureConfiguration connectionDetails() throws Exception {
        // The custom URL default decides which entry is preselected: "2" (custom URL) when a URL
        // is known, otherwise "1" (basic).
        String customUrl = getConnectionDefaultValue(cmdOptions, conf, "db-custom-url", "db.customURL");
        Prompt typePrompt = Prompt.builder()
                .headingInstruction(InstallCommandLineMessages.from("PROMPT_CONN_TYPE"))
                .addOption(InstallCommandLineMessages.from("OPT_CONN_BASIC"), new String[] {"db.connectionType", "basic"})
                .addOption(InstallCommandLineMessages.from("OPT_CONN_CUSTOM_URL"), new String[] {"db.connectionType", "customurl"})
                .defaultValue(NullOrEmpty.nullOrEmpty(customUrl) ? "1" : "2")
                .build();
        // The chosen entry's pair sets db.connectionType to basic or customurl.
        SecureConfiguration type = typePrompt.getOptionSettings(typePrompt.prompt(console).getText());
        ConfigurationMap.Builder details = ConfigurationMap.builder().add(type);
        // A custom URL stands alone, so host, port and service name are not asked.
        if ("customurl".equals(type.get("db.connectionType"))) {
            return details.add("db.customURL", ask("PROMPT_DB_CUSTOM_URL", customUrl)).build();
        }
        details.add("db.hostname", ask("PROMPT_DB_HOSTNAME", value("db-hostname", "db.hostname", "localhost")));
        // The port is asked again until the validator accepts it as an integer. Note that each
        // retry offers 1521, not the earlier default.
        String port = ask("PROMPT_DB_PORT", value("db-port", "db.port", "1521"));
        while (!Validator.isValidInt(port).isValid()) {
            console.printToCommandLine(Validator.isValidInt(port).getMessage());
            port = ask("PROMPT_DB_PORT", "1521");
        }
        // The service name has no fallback (null), so unless the options or the pool give one, it
        // must be typed.
        return details.add("db.port", port)
                .add("db.servicename", ask("PROMPT_DB_SERVICENAME", value("db-servicename", "db.servicename", null)))
                .build();
    }

    private String value(String option, String setting, String fallback) {
        String value = getConnectionDefaultValue(cmdOptions, conf, option, setting);
        // An empty value counts as not set. For example, an empty db-port option falls back to
        // 1521.
        return NullOrEmpty.nullOrEmpty(value) ? fallback : value;
    }

    /** Asks until the answer is not empty. */
    private String ask(String key, String defaultValue) throws IOException {
        String answer = "";
        // Loops while the answer is empty, so a required value cannot be left blank.
        while (answer.isEmpty()) {
            answer = Prompt.builder().instruction(InstallCommandLineMessages.from(key)).build().prompt(console, defaultValue).getText();
        }
        return answer;
    }

    /**
     * @return the connection settings of a pool's settings
     */
    public static SecureConfiguration getConnectionInfo(SecureConfiguration conf) {
        ConfigurationMap.Builder info = ConfigurationMap.builder();
        // Only the keys in CONNECTION_SETTINGS are copied; all other pool settings are left out.
        for (String setting : CONNECTION_SETTINGS) {
            info.add(setting, conf.get(setting));
        }
        return info.build();
    }

    /**
     * @return the connection settings the command line options give, with db.connectionType
     */
    public static SecureConfiguration connectionOptions(SecureConfiguration cmdOptions) {
        ConfigurationMap.Builder info = ConfigurationMap.builder();
        for (String[] option : OPTIONS) {
            info.add(option[1], cmdOptions.get(option[0]));
        }
        SecureConfiguration settings = info.build();
        // When no db-* option yields a setting, the map is returned without db.connectionType.
        // gatherOptions then sees it as empty and reports the missing connection.
        if (settings.isEmpty()) {
            return settings;
        }
        // A custom URL option makes the type customurl even when host and port options are also
        // given.
        return info.add("db.connectionType", settings.containsKey("db.customURL") ? "customurl" : "basic").build();
    }

    /**
     * @return db.hostname, db.port and db.servicename or db.sid of the settings, read from the URL
     *     for a custom URL
     */
    public static SecureConfiguration extractHostPortServicename(SecureConfiguration params) {
        String url = params.get("db.customURL");
        Matcher m = url == null ? null : URL.matcher(url);
        // When there is no URL, or the URL has no part the pattern matches, the separate settings
        // are passed through unchanged.
        if (m == null || !m.find()) {
            return ConfigurationMap.builder().add("db.hostname", params.get("db.hostname")).add("db.port", params.get("db.port"))
                    .add("db.servicename", params.get("db.servicename")).add("db.sid", params.get("db.sid")).build();
        }
        // Groups that did not match give null, for example the port when none is written, or the
        // SID for a service-name URL.
        return ConfigurationMap.builder().add("db.hostname", m.group(1)).add("db.port", m.group(2))
                .add("db.servicename", m.group(3)).add("db.sid", m.group(4)).build();
    }

    /**
     * @return whether the host of the connection settings is the database server: the same name
     *     (with or without the domain) or the same address
     */
    public static boolean verifyhostname(String dbHost, String ipAddress, String dbDomain, String hostname) {
        if (NullOrEmpty.nullOrEmpty(dbHost) || NullOrEmpty.nullOrEmpty(hostname)) {
            return false;
        }
        // These are name checks only, with no lookup: an exact match, dbHost with the domain
        // appended, or the same first label. For example, hostname db1.corp matches dbHost db1.
        if (hostname.equalsIgnoreCase(dbHost) || hostname.equalsIgnoreCase(dbHost + "." + dbDomain)
                || hostname.split("\\.")[0].equalsIgnoreCase(dbHost.split("\\.")[0])) {
            return true;
        }
        try {
            // Only when no name check passes is hostname resolved, and its address text compared
            // with ipAddress. A name that cannot be resolved counts as no match.
            return ipAddress != null && InetAddress.getByName(hostname).getHostAddress().equals(ipAddress);
        } catch (UnknownHostException e) {
            return false;
        }
    }

    /**
     * Collects the console and the two settings maps. Both maps are optional.
     */
    public static class Builder {
        private final CommandConsole console;
        private SecureConfiguration cmdOptions;
        private SecureConfiguration conf;

        Builder(CommandConsole console) {
            this.console = console;
        }

        public Builder cmdOptions(SecureConfiguration cmdOptions) {
            this.cmdOptions = cmdOptions;
            return this;
        }

        public Builder configuration(SecureConfiguration conf) {
            this.conf = conf;
            return this;
        }

        public Builder installType(InstallType installType) {
            return this;
        }

        public InteractiveConnectionDetails build() {
            return new InteractiveConnectionDetails(this);
        }
    }
}
