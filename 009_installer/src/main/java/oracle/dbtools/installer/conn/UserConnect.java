package oracle.dbtools.installer.conn;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.SecretsUtil;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.installer.cli.InstallCommandLineMessages;

/**
 * Logs in to the database that the connection settings name ({@code db.connectionType},
 * {@code db.hostname}, {@code db.port}, {@code db.servicename} or {@code db.sid},
 * {@code db.customURL}, {@code db.wallet.zip.path} and {@code db.wallet.zip.service}).
 */
public final class UserConnect {

    /** How the database is named in the settings. */
    public enum ConnectionFactoryType {
        /**
         * Each moniker is matched against db.connectionType ignoring case.
         */
        BASIC("basic"), CUSTOM_URL("customurl"), WALLET("wallet"), DATABASE_TOOLS("databaseToolsConnection");

        private final String moniker;

        ConnectionFactoryType(String moniker) {
            this.moniker = moniker;
        }

        public String moniker() {
            return moniker;
        }
    }

    private UserConnect() {
    }

    /**
     * @return the user name without surrounding blanks, null when empty; SYS becomes SYS AS SYSDBA,
     *     the only way SYS may log in
     */
    public static String checkUsername(String username) {
        // A blank name gives null, which lets the admin prompt ask again.
        if (username == null || username.isBlank()) {
            return null;
        }
        String name = username.strip();
        // For example " Sys " gives SYS AS SYSDBA, and " hr " gives hr.
        return name.equalsIgnoreCase("sys") ? "SYS AS SYSDBA" : name;
    }

    /**
     * Logs in as the user to the database of the settings (conf, overridden by params, whose
     * db.url comes first).
     */
    public static Connection getConnection(CommandConsole console, SecureConfiguration conf, SecureConfiguration params,
            String user, TextSecret password, boolean showMsg) throws SQLException {
        // Only a db.url in params is used directly. Without one, the URL is built from the merged
        // settings.
        String url = !NullOrEmpty.nullOrEmpty(params.get("db.url")) ? params.get("db.url") : getDBUrl(conf, params);
        if (showMsg && console != null) {
            try {
                // A failure to print is ignored, and the login goes on.
                console.println(InstallCommandLineMessages.from("MSG_CONNECTING", user, url));
            } catch (IOException e) {
                // the message is only informative
            }
        }
        Properties properties = new Properties();
        // A null user or password leaves that property out. The password is decrypted only into
        // these properties.
        if (user != null) {
            properties.setProperty("user", user);
        }
        if (password != null) {
            properties.setProperty("password", SecretsUtil.decryptSecret(password));
        }
        return DriverManager.getConnection(url, properties);
    }

    public static ConnectionFactoryType getConnectionFactoryType(SecureConfiguration conf, SecureConfiguration params) {
        SecureConfiguration settings = merged(conf, params);
        String type = settings.get("db.connectionType");
        // A wallet service wins over any db.connectionType.
        if (!NullOrEmpty.nullOrEmpty(settings.get("db.wallet.zip.service"))) {
            return ConnectionFactoryType.WALLET;
        }
        for (ConnectionFactoryType factoryType : ConnectionFactoryType.values()) {
            if (factoryType.moniker().equalsIgnoreCase(type)) {
                return factoryType;
            }
        }
        // With a missing or unknown type, a db.customURL makes it CUSTOM_URL; otherwise it is
        // BASIC.
        return NullOrEmpty.nullOrEmpty(settings.get("db.customURL")) ? ConnectionFactoryType.BASIC : ConnectionFactoryType.CUSTOM_URL;
    }

    /**
     * @return the JDBC URL of the database the settings name
     */
    public static String getDBUrl(SecureConfiguration conf, SecureConfiguration params) {
        SecureConfiguration settings = merged(conf, params);
        switch (getConnectionFactoryType(conf, params)) {
            case CUSTOM_URL:
                return settings.get("db.customURL");
            case WALLET:
                // For example, service db1_high with path w.zip gives
                // jdbc:oracle:thin:@db1_high?wallet_location=w.zip.
                return "jdbc:oracle:thin:@" + settings.get("db.wallet.zip.service") + "?wallet_location="
                        + settings.get("db.wallet.zip.path");
            default:
                // BASIC and DATABASE_TOOLS both build the URL from host, port and service name or
                // SID.
                return "jdbc:oracle:thin:@" + getDBConnectionStringFromInstallerParams(settings);
        }
    }

    /**
     * @return the database as a connect string, such as //host:1521/service or host:1521:sid; the
     *     URL or wallet service when the settings name it so
     */
    public static String getDBConnectionStringFromInstallerParams(SecureConfiguration params) {
        // A custom URL, then a wallet service, wins over host and port, whatever the connection
        // type.
        if (!NullOrEmpty.nullOrEmpty(params.get("db.customURL"))) {
            return params.get("db.customURL");
        }
        if (!NullOrEmpty.nullOrEmpty(params.get("db.wallet.zip.service"))) {
            return params.get("db.wallet.zip.service");
        }
        String host = params.get("db.hostname", "localhost");
        String port = params.get("db.port", "1521");
        // The SID form is used only when there is no service name. For example, host h1 with SID
        // db1 gives h1:1521:db1.
        if (NullOrEmpty.nullOrEmpty(params.get("db.servicename")) && !NullOrEmpty.nullOrEmpty(params.get("db.sid"))) {
            return host + ':' + port + ':' + params.get("db.sid");
        }
        // With neither a service name nor a hostname the result is empty, even when a port is set,
        // and the URL becomes just jdbc:oracle:thin:@.
        if (NullOrEmpty.nullOrEmpty(params.get("db.servicename")) && NullOrEmpty.nullOrEmpty(params.get("db.hostname"))) {
            return "";
        }
        // A hostname without a service name gives an empty service, as in //h1:1521/.
        return "//" + host + ':' + port + '/' + params.get("db.servicename", "");
    }

    private static SecureConfiguration merged(SecureConfiguration conf, SecureConfiguration params) {
        // params is added after conf, so a key found in both takes its value from params.
        return ConfigurationMap.builder().add(conf).add(params).build();
    }
}
