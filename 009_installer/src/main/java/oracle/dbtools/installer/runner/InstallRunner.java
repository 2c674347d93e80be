package oracle.dbtools.installer.runner;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;

import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.config.db.OCIConnectionFactory;
import oracle.dbtools.common.install.InstallConstants;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.install.LocalConfigStructure;
import oracle.dbtools.common.ucp.DatabaseSpecifier;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.SecretsUtil;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.conf.wallets.Wallets;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.installer.api.InstallType;
import oracle.dbtools.installer.cli.InstallCommandLineMessages;
import oracle.dbtools.installer.cli.install.InteractiveConnectionDetails;
import oracle.dbtools.installer.cli.install.InteractiveMultipleOptions;
import oracle.dbtools.installer.conn.UserConnect;
import oracle.dbtools.installer.container.BAASSetup;
import oracle.dbtools.installer.utils.InstallUtils;
import oracle.dbtools.jdbc.pools.local.LocalPoolLocator;

/**
 * Acts on the settings a setup gave: installer = install, upgrade, repair, uninstall or skip (the
 * cdb. forms act in each container of containers.info). Logged in as the admin user of the
 * settings (sys.user, sys.password), it makes, upgrades or drops the schema: the ORDS_METADATA
 * user with its ORDS_VERSION and DBA_ORDS_SCHEMAS views and the tables the server reads (see
 * {@link #TABLES}), the DBTOOLS_RUNTIME_ROLE role and the runtime user (ORDS_PUBLIC_USER, or
 * db.username, with the gateway user of a cloud database); for the BAAS feature the BAASSYS user
 * with its BAAS_VERSION view. An install then keeps the pool's settings in
 * {@code <config>/databases/<db-pool>/pool.xml}, but for its secrets (db.password, the BAAS key):
 * those go to the wallet of that folder, where the pool reads them. With generate.script it runs
 * no statement but writes them to a script in the log folder (log.folder, else the current one).
 */
public final class InstallRunner {
    private static final String SCHEMA = "ORDS_METADATA";
    private static final String RUNTIME_USER = "ORDS_PUBLIC_USER";
    private static final String RUNTIME_ROLE = "DBTOOLS_RUNTIME_ROLE";
    private static final String BAAS_FEATURE = "feature.osbdt";
    /**
     * Wallet entries under this prefix are the database credentials; save keeps them while it
     * rewrites every other entry.
     */
    private static final String CREDENTIAL = "oracle.security.client.";
    private static final Wallets WALLETS = new Wallets();
    private static final Log LOG = Log.get(InstallRunner.class);
    /**
     * The server's tables in ORDS_METADATA, by name: the REST-enabled schemas and objects and the
     * modules, templates and handlers the REST services read; the per-schema crypto keys.
     */
    private static final String[][] TABLES = {
        {"ENABLED_SCHEMAS", "(parsing_schema varchar2(128) primary key, status varchar2(30))"},
        {"ENABLED_OBJECTS", "(parsing_schema varchar2(128) not null, object_name varchar2(128) not null,"
                + " object_type varchar2(30) default 'TABLE', object_alias varchar2(128), status varchar2(30) default 'ENABLED',"
                + " primary key (parsing_schema, object_name))"},
        {"ORDS_MODULES", "(id number primary key, parsing_schema varchar2(128) not null, name varchar2(255),"
                + " uri_prefix varchar2(255) not null, items_per_page number default 25, transport varchar2(10) default 'ANY')"},
        {"ORDS_TEMPLATES", "(id number primary key, module_id number not null, uri_template varchar2(600) not null)"},
        {"ORDS_HANDLERS", "(id number primary key, template_id number not null, method varchar2(10) default 'GET',"
                + " source_type varchar2(50) default 'json/collection', source clob not null)"},
        {"UNIFIED_POOL_CONFIG", "(workspace_identifier varchar2(128), schema_type varchar2(30), enc_key raw(2000), mac_key raw(2000))"},
        {"POOL_CONFIG", "(workspace_identifier varchar2(128), enc_key raw(2000), mac_key raw(2000))"},
    };

    private final CommandConsole console;
    private final InstallType installType;
    /** Whether the runtime user is given the pool's password: a password given, or made for a pool none shares one with. */
    private boolean newPassword;
    /** Where the statements go instead of the database, for generate.script. */
    private PrintWriter script;

    public InstallRunner(CommandConsole console, InstallType installType) {
        this.console = console;
        this.installType = installType;
    }

    /**
     * The administrator's connection: through the Database Tools connection when the pool names one,
     * as the discovery connected (CdbPdbInfo), otherwise to the pool's database.
     */
    private Connection adminConnection(SecureConfiguration params) throws SQLException {
        String user = params.get("sys.user");
        TextSecret password = params.getSecret("sys.password");
        if ("databaseToolsConnection".equals(params.get("db.connectionType"))) {
            return new OCIConnectionFactory.Builder().properties(params).isDirect(Boolean.TRUE).username(user)
                    .password(SecretsUtil.decryptSecret(password)).build().getConnection();
        }
        return UserConnect.getConnection(console, null, params, user, password, false);
    }

    /**
     * Database and file failures come out as InstallerException. With skip and nothing to change,
     * it only reports.
     */
    public void run(SecureConfiguration params) throws InstallerException {
        String installer = params.get("installer", "skip");
        // Both BAAS types act on BAASSYS and leave ORDS_METADATA alone.
        boolean baas = installType == InstallType.INSTALL_BAAS || installType == InstallType.UNINSTALL_BAAS;
        try {
            Path poolFile = poolFile(params);
            // Without a pool file the settings start empty, so nothing from an earlier pool is
            // kept.
            ConfigurationMap existing = poolFile == null ? ConfigurationMap.empty() : existingSettings(params, poolFile);
            SecureConfiguration pool = poolSettings(params, existing, poolFile != null);
            // A pool given a new password needs its runtime user to have it, and a gateway user given is
            // made, even when the schema is skipped.
            boolean changed = newPassword && poolFile != null
                    && !SecretsUtil.areSecretsEqual(pool.getSecret("db.password"), existing.getSecret("db.password"))
                    || params.containsKey("gateway.password");
            // Named after the action without the cdb. prefix plus the time to the second, as in
            // upgrade_<yyyyMMdd-HHmmss>.sql. A skip never gets a script, so a password change
            // under skip always runs against the database.
            Path scriptFile = "skip".equals(installer) || !Boolean.parseBoolean(params.get("generate.script")) ? null
                    : Paths.get(params.get("log.folder", "")).toAbsolutePath().resolve(installer.replaceFirst("^cdb\\.", "") + "_"
                            + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")) + ".sql");
            // A skip still connects when changed is set, to give the runtime user its new password
            // or to make the gateway user.
            if (!"skip".equals(installer) || changed) {
                try (Connection conn = adminConnection(params);
                        PrintWriter script = scriptFile == null ? null : new PrintWriter(Files.newBufferedWriter(scriptFile))) {
                    // Held in a field so that execute and update write to it; null means
                    // statements run.
                    this.script = script;
                    for (String[] container : containers(params, installer)) {
                        if (container[0] != null) {
                            // Without a cdb. installer, container[0] is null and the session stays
                            // in the container it connected to.
                            execute(conn, "alter session set container = " + InstallUtils.enquote(container[0]));
                        }
                        // A repair remakes the schema at the installed version the setup found;
                        // every other action uses the product's version.
                        String version = "repair".equals(container[1]) ? params.get("schema.version") : params.get("product.version");
                        if ("skip".equals(container[1])) {
                            // A skip only reaches this point as the lone container, when only the
                            // runtime user needs work.
                            runtimeUsers(conn, params, pool);
                        } else if ("uninstall".equals(container[1])) {
                            // BAAS drops only BAASSYS. Otherwise the runtime user goes first, then
                            // the schema, and with two users dropUsers also drops the role.
                            dropUsers(conn, baas ? new String[] {BAASSetup.SCHEMA} : new String[] {RUNTIME_USER, SCHEMA});
                        } else if (baas) {
                            // A new BAASSYS gets a generated password; an existing one keeps its
                            // own, since schema never resets it.
                            schema(conn, BAASSetup.SCHEMA, "baas", InstallConstants.GENERATE_PASSWORD, version);
                        } else {
                            schema(conn, SCHEMA, "ords", params.getSecret("ords.schema.password"), version);
                            runtimeUsers(conn, params, pool);
                        }
                    }
                    // Commits the schema_version rows when autocommit is off.
                    if (!conn.getAutoCommit()) {
                        conn.commit();
                    }
                }
            }
            console.println(scriptFile != null ? InstallCommandLineMessages.from("INFO_SCRIPT_WRITTEN", scriptFile)
                    : InstallCommandLineMessages.from("INFO_DONE_" + installer.replaceFirst("^cdb\\.", "").toUpperCase(),
                    params.get("product.name"), params.get("product.version")));
            // Upgrade, repair and uninstall never write the pool. BAAS writes only into a pool
            // that already exists. An exception above skips the save, so a failed run leaves
            // pool.xml as it was.
            if (poolFile != null && (installType == InstallType.INSTALL || installType == InstallType.INSTALL_ADB || baas && Files.exists(poolFile))) {
                save(poolFile, pool);
                console.println(InstallCommandLineMessages.from("INFO_POOL_SAVED", params.get("db-pool"), poolFile));
            }
        } catch (SQLException | IOException e) {
            throw new InstallerException(e);
        }
    }

    /** The pool.xml of the pool the settings name, or null when they name no config folder or pool. */
    private static Path poolFile(SecureConfiguration params) {
        if (NullOrEmpty.nullOrEmpty(params.get("config")) || NullOrEmpty.nullOrEmpty(params.get("db-pool"))) {
            return null;
        }
        return Paths.get(params.get("config"), "databases", params.get("db-pool"), "pool.xml");
    }

    /**
     * The settings of the pool's pool.xml with its secrets as the pool sees them: from its wallet,
     * else (a pool saved by an older run) from pool.xml.
     */
    private static ConfigurationMap existingSettings(SecureConfiguration params, Path poolFile) throws IOException {
        ConfigurationMap.Builder existing = ConfigurationMap.read(poolFile).modify();
        try {
            SecureConfiguration used = new LocalPoolLocator(ConfigurationContext.of(Paths.get(params.get("config"))), WALLETS,
                    null, poolFile.getParent()).conf();
            // Only the secret entries are taken from the pool's resolved settings; text entries
            // stay as pool.xml has them.
            for (String name : used) {
                if (used.getTextOrTextSecret(name).isSecret()) {
                    existing.add(name, used.getSecret(name));
                }
            }
        } catch (UncheckedIOException e) {
            // The locator's I/O failure arrives unchecked; it is unwrapped so run reports it as an
            // InstallerException.
            throw e.getCause();
        }
        return existing.build();
    }

    /**
     * The pool's settings after the run: for an install the connection, runtime user and password
     * (given, else the pool's, else that of a pool of the folder on the same database as the same
     * user, else generated); for the BAAS feature its switch and key.
     */
    private SecureConfiguration poolSettings(SecureConfiguration params, ConfigurationMap existing, boolean saved) throws IOException {
        ConfigurationMap.Builder pool = existing.modify();
        if (installType == InstallType.INSTALL || installType == InstallType.INSTALL_ADB) {
            for (String setting : InteractiveConnectionDetails.CONNECTION_SETTINGS) {
                pool.add(setting, params.get(setting));
            }
            pool.add("db.wallet.zip.path", params.get("db.wallet.zip.path")).add("db.wallet.zip.service", params.get("db.wallet.zip.service"));
            // The runtime user is the one given, else the pool's, else ORDS_PUBLIC_USER.
            pool.add("db.username", params.get("db.username", existing.get("db.username", RUNTIME_USER)));
            // db.password wins over user.public.password when both are given.
            TextSecret password = params.containsKey("db.password") ? params.getSecret("db.password") : params.getSecret("user.public.password");
            newPassword = password != null;
            // A pool that already has a password keeps it, and its user is not reset.
            if (password == null && !existing.containsKey("db.password")) {
                password = sharedPassword(params, pool.build());
                // A shared password is never set on the user, because the other pool already
                // connects with it. A generated one is set only when the pool will be saved to
                // hold it.
                newPassword = password == null && saved;
                password = password != null ? password : InstallUtils.generatePassword();
            }
            pool.add("db.password", password);
        } else if (installType == InstallType.INSTALL_BAAS) {
            // A given key replaces the pool's. A new key is generated only when the pool has none.
            pool.add(BAAS_FEATURE, "true").add(InteractiveMultipleOptions.BAAS_ENCRYPTION_KEY,
                    params.containsKey(InteractiveMultipleOptions.BAAS_ENCRYPTION_KEY) ? params.getSecret(InteractiveMultipleOptions.BAAS_ENCRYPTION_KEY)
                    : existing.containsKey(InteractiveMultipleOptions.BAAS_ENCRYPTION_KEY) ? null : SecretsUtil.generateBAASEncryptionKey());
        } else if (installType == InstallType.UNINSTALL_BAAS) {
            // Once they are gone from the settings, save also removes the key from the wallet.
            pool.remove(BAAS_FEATURE).remove(InteractiveMultipleOptions.BAAS_ENCRYPTION_KEY);
        }
        return pool.build();
    }

    /** The password a pool of the config folder keeps for the pool's user on its database, or null. */
    private static TextSecret sharedPassword(SecureConfiguration params, SecureConfiguration pool) throws IOException {
        // Settings that name no database never share a password.
        DatabaseSpecifier database = DatabaseSpecifier.from(pool);
        if (database == null || NullOrEmpty.nullOrEmpty(params.get("config"))) {
            return null;
        }
        Path databases = Paths.get(params.get("config"), "databases");
        // A pool whose flag is false is read as empty, so it never matches. The first match in the
        // map's order wins.
        for (Map.Entry<String, Boolean> other : LocalConfigStructure.getPools(databases.getParent()).entrySet()) {
            SecureConfiguration settings = other.getValue() ? existingSettings(params, databases.resolve(other.getKey()).resolve("pool.xml"))
                    : ConfigurationMap.empty();
            DatabaseSpecifier otherDatabase = DatabaseSpecifier.from(settings);
            // Databases are compared by normalized connect string. User names are compared
            // ignoring case, with an unnamed user counted as ORDS_PUBLIC_USER.
            if (otherDatabase != null && connectString(database).equals(connectString(otherDatabase))
                    && settings.containsKey("db.password")
                    && pool.get("db.username").equalsIgnoreCase(settings.get("db.username", RUNTIME_USER))) {
                return settings.getSecret("db.password");
            }
        }
        return null;
    }

    /** The database's connect string without a leading //, with the port 1521 where it names none, in lower case */
    private static String connectString(DatabaseSpecifier database) {
        // For example, "//Host/svc" becomes "host:1521/svc", while "host:1522/svc" only changes
        // case. A descriptor starting with "(" is left as it is apart from case.
        return database.specifier().replaceFirst("^//", "").replaceFirst("^([^:/(]+)/", "$1:1521/").toLowerCase(Locale.ROOT);
    }

    /**
     * The containers to act in with their actions; one unnamed (the current one) unless installer is
     * a cdb. form. Skipped containers are left out, but for a lone one (to set the runtime user's
     * password).
     */
    private static List<String[]> containers(SecureConfiguration params, String installer) {
        List<String[]> containers = new ArrayList<>();
        if (!installer.startsWith("cdb.")) {
            containers.add(new String[] {null, installer});
            return containers;
        }
        // Each entry is name^action; entries with no action, or with skip, are left out.
        for (String entry : params.get("containers.info", "").split("\\|")) {
            String[] info = entry.split("\\^");
            if (info.length > 1 && !"skip".equals(info[1])) {
                containers.add(new String[] {info[0], info[1]});
            }
        }
        return containers;
    }

    /**
     * Makes the schema user (if missing) with its SCHEMA_VERSION table and the view prefix_VERSION
     * over it, holding the version; the server's schema also gets its missing {@link #TABLES} and its
     * DBA_ORDS_SCHEMAS view.
     */
    private void schema(Connection conn, String schema, String prefix, TextSecret password, String version)
            throws SQLException, InstallerException {
        String owner = InstallUtils.enquote(schema) + ".";
        // The password is generated when none or the generate marker is given. Passing false means
        // an existing schema keeps its password.
        user(conn, schema, password == null || SecretsUtil.areSecretsEqual(password, InstallConstants.GENERATE_PASSWORD)
                ? InstallUtils.generatePassword() : password, false);
        if (count(conn, "select count(*) from sys.all_objects where owner = ? and object_name = ?", schema, "SCHEMA_VERSION") == 0) {
            execute(conn, "create table " + owner + "schema_version (version varchar2(255))");
        }
        // Delete and then insert leaves exactly one row, which the setup's select into needs to
        // read a version.
        update(conn, "delete from " + owner + "schema_version");
        update(conn, "insert into " + owner + "schema_version (version) values (?)", version);
        execute(conn, "create or replace view " + owner + prefix + "_version as select version from " + owner + "schema_version");
        if (SCHEMA.equals(schema)) {
            for (String[] table : TABLES) {
                // Only missing tables are made; existing ones keep their columns.
                if (count(conn, "select count(*) from sys.all_objects where owner = ? and object_name = ?", schema, table[0]) == 0) {
                    execute(conn, "create table " + owner + table[0].toLowerCase() + " " + table[1]);
                }
            }
            // Depends on enabled_schemas, made in the loop above.
            execute(conn, "create or replace view " + owner + "dba_ords_schemas as select parsing_schema, status from " + owner + "enabled_schemas");
        }
    }

    /**
     * Makes the runtime role and user (with the pool's password) and, for a cloud database, the
     * gateway user it connects through.
     */
    private void runtimeUsers(Connection conn, SecureConfiguration params, SecureConfiguration pool) throws SQLException, InstallerException {
        if (count(conn, "select count(*) from sys.dba_roles where role = ?", RUNTIME_ROLE) == 0) {
            execute(conn, "create role " + RUNTIME_ROLE);
        }
        // Upper case, so the all_users lookup and the quoted name match the stored user name.
        String runtimeUser = pool.get("db.username", RUNTIME_USER).toUpperCase();
        // An existing runtime user's password is reset only when newPassword is set.
        user(conn, runtimeUser, pool.containsKey("db.password") ? pool.getSecret("db.password") : InstallUtils.generatePassword(),
                newPassword);
        execute(conn, "grant connect, " + RUNTIME_ROLE + " to " + InstallUtils.enquote(runtimeUser));
        String gatewayUser = params.get("gateway.user");
        if (!NullOrEmpty.nullOrEmpty(gatewayUser) && params.containsKey("gateway.password")) {
            // The gateway user's password is always set from gateway.password, whether the user is
            // new or not.
            user(conn, gatewayUser.toUpperCase(), params.getSecret("gateway.password"), true);
            // Lets the runtime user open proxy sessions as the gateway user.
            execute(conn, "alter user " + InstallUtils.enquote(gatewayUser.toUpperCase()) + " grant connect through "
                    + InstallUtils.enquote(runtimeUser));
        }
    }

    /** Makes the user if missing; sets the password of an existing one when asked to. */
    private void user(Connection conn, String user, TextSecret password, boolean setPassword) throws SQLException, InstallerException {
        String plainPassword = SecretsUtil.decryptSecret(password);
        // The password goes between double quotes in the statement, so one that contains a quote
        // is refused before anything runs.
        if (plainPassword.contains("\"")) {
            throw new InstallerException(InstallCommandLineMessages.format("ERR_PASSWORD_QUOTE", user));
        }
        if (count(conn, "select count(*) from sys.all_users where username = ?", user) == 0) {
            execute(conn, "create user " + InstallUtils.enquote(user) + " identified by \"" + plainPassword + "\"");
        } else if (setPassword) {
            execute(conn, "alter user " + InstallUtils.enquote(user) + " identified by \"" + plainPassword + "\"");
        }
    }

    private void dropUsers(Connection conn, String[] users) throws SQLException {
        for (String user : users) {
            if (count(conn, "select count(*) from sys.all_users where username = ?", user) > 0) {
                execute(conn, "drop user " + InstallUtils.enquote(user) + " cascade");
            }
        }
        // The role goes only along with the server's two users, never on a BAAS uninstall.
        if (users.length > 1 && count(conn, "select count(*) from sys.dba_roles where role = ?", RUNTIME_ROLE) > 0) {
            execute(conn, "drop role " + RUNTIME_ROLE);
        }
    }

    /**
     * Writes the pool's settings to pool.xml but for its secrets, which go to the pool's wallet as
     * {@code config secret} keeps them: db.password as the password of db.username for the pool's
     * database when its settings name one. The wallet's other entries are in the settings (see
     * existingSettings), so those left out are removed.
     */
    private static void save(Path poolFile, SecureConfiguration pool) throws IOException {
        Files.createDirectories(poolFile.getParent());
        Wallet existing = WALLETS.read(poolFile.getParent());
        Wallet.Builder wallet = existing == null ? Wallet.builder() : existing.modify();
        // Every entry but the credentials is removed and written again from the settings, which
        // hold them because existingSettings read them in.
        for (String name : existing == null ? List.<String>of() : existing.secrets()) {
            if (!name.startsWith(CREDENTIAL)) {
                wallet.remove(name);
            }
        }
        DatabaseSpecifier database = DatabaseSpecifier.from(pool);
        Properties properties = new Properties();
        for (String name : pool) {
            if (!pool.getTextOrTextSecret(name).isSecret()) {
                properties.setProperty(name, pool.get(name));
            } else if ("db.password".equals(name) && database != null) {
                wallet.set(database, pool.get("db.username", RUNTIME_USER), pool.getSecret(name));
            } else {
                wallet.set(name, pool.getSecret(name));
            }
        }
        WALLETS.write(poolFile.getParent(), wallet.build());
        try (OutputStream out = Files.newOutputStream(poolFile)) {
            properties.storeToXML(out, null);
        }
        // The pool file is config/databases/<pool>/pool.xml, so three parents up is the config
        // folder. An empty global settings.xml is made only when none exists.
        Path global = poolFile.getParent().getParent().getParent().resolve("global").resolve("settings.xml");
        if (!Files.exists(global)) {
            Files.createDirectories(global.getParent());
            try (OutputStream out = Files.newOutputStream(global)) {
                new Properties().storeToXML(out, null);
            }
        }
    }

    private static long count(Connection conn, String sql, String... values) throws SQLException {
        try (PreparedStatement statement = conn.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setString(i + 1, values[i]);
            }
            try (ResultSet rows = statement.executeQuery()) {
                // count(*) always returns one row, so next() is not tested.
                rows.next();
                return rows.getLong(1);
            }
        }
    }

    /** Runs the statement, or writes it to the script with its values in place of the binds. */
    private void update(Connection conn, String sql, String... values) throws SQLException {
        if (script != null) {
            for (String value : values) {
                // Each ? in turn becomes the value as a quoted literal with its quotes doubled, so
                // O'Brien becomes 'O''Brien'. quoteReplacement keeps $ and \ literal.
                sql = sql.replaceFirst("\\?", Matcher.quoteReplacement("'" + value.replace("'", "''") + "'"));
            }
            // In script mode execute only writes the statement.
            execute(conn, sql);
            return;
        }
        LOG.fine(sql);
        try (PreparedStatement statement = conn.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setString(i + 1, values[i]);
            }
            statement.executeUpdate();
        }
    }

    /**
     * Runs the statement, or writes it to the script; a change of the session's container, which
     * changes no data, is run in both cases.
     */
    private void execute(Connection conn, String sql) throws SQLException {
        if (script != null) {
            script.println(sql + ";");
            // A container switch still runs, so the count queries that decide what the script
            // holds see the right container.
            if (!sql.startsWith("alter session")) {
                return;
            }
        }
        // Logs the statement with any password masked.
        LOG.fine(sql.replaceFirst("identified by \".*\"", "identified by ****"));
        try (Statement statement = conn.createStatement()) {
            statement.execute(sql);
        }
    }
}
