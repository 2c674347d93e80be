/*
 * Drives InstallerCommand.run end to end through a text console fed canned answers, then checks
 * the results by querying the database over JDBC and by reading each pool back through
 * LocalPoolLocator with its wallet. Before each test the oracle.standin.dir property is pointed at
 * a db folder in that test's own temporary directory, next to the conf folder the commands write
 * to. Most tests call install() first to lay down the default pool and schema, then run a second
 * command against that state and compare versions, users and stored passwords.
 */
package oracle.dbtools.installer.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import oracle.dbtools.cmdline.io.TextCommandConsole;
import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.conf.wallets.Wallets;
import oracle.dbtools.installer.api.InstallType;
import oracle.dbtools.jdbc.pools.local.LocalPoolLocator;
import oracle.dbtools.plugin.api.logging.Log;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The installer's commands as a user runs them: typed answers on standard input, the database on
 * the stand-in.
 */
class InstallerCommandTest {
    /**
     * The runtime's connectString drops a leading // and lower-cases, so this URL's database
     * compares equal to localhost:1521/orclpdb1 when pools are matched for a shared password.
     */
    static final String URL = "jdbc:oracle:thin:@//localhost:1521/orclpdb1";

    @TempDir
    Path dir;

    @BeforeEach
    void standin() {
        System.setProperty("oracle.standin.dir", dir.resolve("db").toString());
    }

    /** Runs the command with the typed answers and options (name, value, ...); returns what it showed. */
    String run(InstallType type, String input, String... options) throws InstallerException {
        // Every run writes under the same conf folder, so a later run in a test sees the pools and
        // wallets an earlier one saved.
        ConfigurationMap.Builder cmdOptions = ConfigurationMap.builder().add("config", dir.resolve("conf").toString())
                .add("product.name", "Database Tools");
        // Options come in name, value pairs; an odd count makes options[i + 1] throw before the
        // command runs.
        for (int i = 0; i < options.length; i += 2) {
            cmdOptions.add(options[i], options[i + 1]);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            InstallerCommand.run(new TextCommandConsole(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)),
                    new PrintStream(out, true, StandardCharsets.UTF_8), null, true), Log.of("test"), type, cmdOptions.build());
        } finally {
            // Echoed in a finally block so the console text still shows when the command throws.
            System.out.print(out.toString(StandardCharsets.UTF_8));
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    static String query(String user, String password, String sql) throws SQLException {
        return query(URL, user, password, sql);
    }

    static String query(String url, String user, String password, String sql) throws SQLException {
        try (Connection c = DriverManager.getConnection(url, user, password); Statement s = c.createStatement();
                ResultSet rs = s.executeQuery(sql)) {
            // Only the first column of the first row is read; no rows gives null, which some tests
            // assert on.
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** The pool's settings as the pool sees them when used: pool.xml with the pool's wallet. */
    SecureConfiguration pool(String name) {
        // Goes through the wallet as the server would, so secrets kept out of pool.xml still come
        // back, as getPassword("db.password") needs.
        return new LocalPoolLocator(ConfigurationContext.of(dir.resolve("conf")), new Wallets(), null,
                dir.resolve("conf/databases").resolve(name)).conf();
    }

    void install() throws InstallerException {
        // Answers the prompts in order: the first connection choice, host, port, service name,
        // then the admin user and its password.
        run(InstallType.INSTALL, "1\nlocalhost\n1521\norclpdb1\nSYS\nsecret\n");
    }

    @Test
    void installCreatesPoolAndSchemaThenOffersUpgradeOrSkip() throws Exception {
        install();
        SecureConfiguration pool = pool("default");
        assertEquals("orclpdb1", pool.get("db.servicename"));
        assertEquals("ORDS_PUBLIC_USER", pool.get("db.username"));
        // The ORDS_VERSION view reads SCHEMA_VERSION, which the install filled with the product
        // version, and the login proves the runtime user got the pool's password.
        assertEquals("1.0-SNAPSHOT", query("ORDS_PUBLIC_USER", pool.getPassword("db.password"), "select version from ords_metadata.ords_version"));
        Path poolXml = dir.resolve("conf/databases/default/pool.xml");
        // Both checks are needed: the text check catches any password setting, the key check the
        // db.password one the wallet should hold instead.
        assertFalse(Files.readString(poolXml).contains("password"), Files.readString(poolXml));
        assertFalse(ConfigurationMap.read(poolXml).containsKey("db.password"));

        // The last, empty answer takes the prompt's default, which the next assertions expect to
        // be the skip.
        String second = run(InstallType.INSTALL, "1\nSYS\nsecret\n\n");
        assertTrue(second.contains("[1] Upgrade to version") && second.contains("[2] Skip the upgrade"), second);
        assertTrue(second.contains("The schema is left as it is."), second);
        // No password was given and the pool already holds one, so the pool keeps it and the
        // runtime user's password is not reset.
        assertEquals(pool.getPassword("db.password"), pool("default").getPassword("db.password"));
        assertEquals("ORDS_PUBLIC_USER", query("ORDS_PUBLIC_USER", pool.getPassword("db.password"), "select user from dual"));
    }

    @Test
    void installWithPasswordStdinUpgradesAnEarlierVersion() throws Exception {
        DriverManager.getConnection(URL, "sys", "secret").close();
        try (Connection c = DriverManager.getConnection(URL, "sys", "secret"); Statement s = c.createStatement()) {
            s.execute("create user ords_metadata identified by x");
            s.execute("create user ords_public_user identified by y");
            s.execute("create table ords_metadata.schema_version (version varchar2(255))");
            s.execute("insert into ords_metadata.schema_version values ('0.9.1')");
            s.execute("create view ords_metadata.ords_version as select version from ords_metadata.schema_version");
        }
        // With password-stdin the single input line is the admin password, and the connection
        // comes from options instead of prompts.
        String out = run(InstallType.INSTALL, "secret\n", "admin-user", "SYS", "password-stdin", "true",
                "db-hostname", "localhost", "db-port", "1521", "db-servicename", "orclpdb1");
        assertTrue(out.contains("upgraded to version 1.0-SNAPSHOT"), out);
        assertEquals("1.0-SNAPSHOT", query("sys", "secret", "select version from ords_metadata.ords_version"));
        // No password was given and no other pool shares one, yet a pool file path exists, so
        // newPassword is true and the existing user is altered to the generated password.
        assertEquals("ORDS_PUBLIC_USER", query("ORDS_PUBLIC_USER", pool("default").getPassword("db.password"), "select user from dual"));
    }

    @Test
    void aSecondPoolOnTheSameDatabaseNamedByUrlKeepsTheFirstPoolsPassword() throws Exception {
        install();
        String password = pool("default").getPassword("db.password");
        // The second choice names the database by URL; the final answer is for the prompt that
        // follows.
        run(InstallType.INSTALL, "2\n" + URL + "\nSYS\nsecret\n2\n", "db-pool", "x1");
        // A pool on the same database for the same user was found, so its password is reused and
        // newPassword stays false.
        assertEquals(password, pool("x1").getPassword("db.password"));
        for (String pool : new String[] {"default", "x1"}) {
            assertEquals("ORDS_PUBLIC_USER", query("ORDS_PUBLIC_USER", pool(pool).getPassword("db.password"), "select user from dual"));
        }
    }

    @Test
    void gatewayUserOptionMakesTheGatewayUser() throws Exception {
        install();
        // The second input line answers for the gateway password; its presence alone makes the
        // runner connect and make the user even when the schema step is skipped.
        run(InstallType.INSTALL, "secret\nGwPass1\n", "admin-user", "SYS", "password-stdin", "true", "gateway-user", "GW1",
                "gateway-mode", "direct");
        assertEquals("GW1", query("GW1", "GwPass1", "select user from dual"));
    }

    @Test
    void generateScriptWritesTheUpgradeIntoTheLogFolderAndRunsNothing() throws Exception {
        install();
        // Gives the config folder a second pool, x1, holding a copy of the default's settings.
        Files.copy(dir.resolve("conf/databases/default/pool.xml"),
                Files.createDirectories(dir.resolve("conf/databases/x1")).resolve("pool.xml"));
        try (Connection c = DriverManager.getConnection(URL, "sys", "secret"); Statement s = c.createStatement()) {
            // Rolling the stored version back makes the next install offer an upgrade.
            s.execute("update ords_metadata.schema_version set version = '0.9.1'");
        }
        String out = run(InstallType.INSTALL, "G\n1\nlocalhost\n1521\norclpdb1\nSYS\nsecret\n1\n", "log-folder", dir.resolve("logs").toString());
        assertTrue(out.contains("none is run"), out);
        // In script mode only alter session statements reach the database, so the old version is
        // still there.
        assertEquals("0.9.1", query("sys", "secret", "select version from ords_metadata.ords_version"));
        List<File> files = List.of(dir.resolve("logs").toFile().listFiles());
        assertTrue(files.stream().anyMatch(f -> f.getName().endsWith(".log")), files.toString());
        String script = Files.readString(files.stream().filter(f -> f.getName().endsWith(".sql")).findFirst().orElseThrow().toPath());
        // The bind is written in as a quoted literal (quotes doubled) and the owner is enquoted,
        // giving this exact line with a closing semicolon.
        assertTrue(script.contains("insert into \"ORDS_METADATA\".schema_version (version) values ('1.0-SNAPSHOT');"), script);
    }

    @Test
    void wrongAdminPasswordIsAskedAgainThenRefused() throws Exception {
        DriverManager.getConnection(URL, "sys", "secret").close();
        InstallerException e = assertThrows(InstallerException.class,
                () -> run(InstallType.INSTALL, "1\nlocalhost\n1521\norclpdb1\nSYS\nbad1\nSYS\nbad2\nSYS\nbad3\nSYS\nsecret\n"));
        Throwable cause = e;
        while (!(cause instanceof SQLException)) {
            cause = cause.getCause();
        }
        assertEquals(1017, ((SQLException) cause).getErrorCode());
        // Nothing was created, as the failure came before any schema work.
        assertEquals(null, query("sys", "secret", "select username from sys.all_users where username = 'ORDS_METADATA'"));
    }

    @Test
    void repairMakesTheViewsAgain() throws Exception {
        install();
        try (Connection c = DriverManager.getConnection(URL, "sys", "secret"); Statement s = c.createStatement()) {
            // Repair re-runs create or replace view, so the dropped view comes back.
            s.execute("drop view ords_metadata.dba_ords_schemas");
        }
        String out = run(InstallType.INSTALL_REPAIR, "1\nSYS\nsecret\n");
        assertTrue(out.contains("is repaired"), out);
        // The view reads ENABLED_SCHEMAS, which is empty, so the count is 0.
        assertEquals("0", query("sys", "secret", "select count(*) from ords_metadata.dba_ords_schemas"));
    }

    @Test
    void uninstallAsksThenDropsTheSchema() throws Exception {
        install();
        // The last answer, 2, declines the uninstall, so the user is still there next.
        run(InstallType.UNINSTALL, "1\nSYS\nsecret\n2\n");
        assertEquals("1", query("sys", "secret", "select count(*) from sys.all_users where username = 'ORDS_METADATA'"));
        String out = run(InstallType.UNINSTALL, "1\nSYS\nsecret\n1\n");
        assertTrue(out.contains("Do you want to uninstall Database Tools?"), out);
        // The pattern covers both ORDS_METADATA and ORDS_PUBLIC_USER, which the uninstall drops
        // together with the runtime role.
        assertEquals("0", query("sys", "secret", "select count(*) from sys.all_users where username like 'ORDS%'"));

        run(InstallType.INSTALL, "1\nSYS\nsecret\n");
        // A cross join of six tables returns 0 only if every one exists again, empty, after a
        // fresh install.
        assertEquals("0", query("sys", "secret", "select count(*) from ords_metadata.enabled_objects o, ords_metadata.ords_modules m,"
                + " ords_metadata.ords_templates t, ords_metadata.ords_handlers h, ords_metadata.unified_pool_config k,"
                + " ords_metadata.pool_config p"));
    }

    @Test
    void installAndUninstallAtTheRootOfAContainerDatabaseActInItsPluggableDatabases() throws Exception {
        String[] options = {"admin-user", "SYS", "password-stdin", "true", "db-hostname", "localhost", "db-port", "1521",
                "db-servicename", "cdb1"};
        // Naming the root service sends the cdb. form of the installer, which switches the session
        // to each listed container in turn.
        run(InstallType.INSTALL, "secret\n", options);
        for (String pdb : new String[] {"pdb1", "pdb2"}) {
            assertEquals("1.0-SNAPSHOT", query("jdbc:oracle:thin:@//localhost:1521/" + pdb + ".cdb1", "sys", "secret",
                    "select version from ords_metadata.ords_version"));
        }
        run(InstallType.UNINSTALL, "secret\n", options);
        for (String pdb : new String[] {"pdb1", "pdb2"}) {
            assertEquals("0", query("jdbc:oracle:thin:@//localhost:1521/" + pdb + ".cdb1", "sys", "secret",
                    "select count(*) from sys.all_users where username like 'ORDS%'"));
        }
    }

    @Test
    void installForCloudDatabaseListsTheWalletServices() throws Exception {
        Path wallet = dir.resolve("Wallet_mydb.zip");
        try (OutputStream file = Files.newOutputStream(wallet); ZipOutputStream zip = new ZipOutputStream(file)) {
            zip.putNextEntry(new ZipEntry("tnsnames.ora"));
            // Two services, so the prompt lists mydb_high and mydb_low and answer 2 picks the
            // second.
            zip.write(("# services\nmydb_high = (description=(address=(protocol=tcps)(host=h)(port=1522))\n"
                    + "  (connect_data=(service_name=x_high)))\nmydb_low=(description=(connect_data=(service_name=x_low)))\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
        String out = run(InstallType.INSTALL_ADB, wallet + "\n2\n\nAdminPw1\n\nGATEWAY\n");
        assertTrue(out.contains("[1] mydb_high") && out.contains("[2] mydb_low"), out);
        SecureConfiguration pool = pool("default");
        assertEquals("mydb_low", pool.get("db.wallet.zip.service"));
        assertEquals("ORDS_PUBLIC_USER2", pool.get("db.username"));
        // Connecting by the service alias checks the saved password against the runtime user made
        // in that database.
        try (Connection c = DriverManager.getConnection("jdbc:oracle:thin:@mydb_low", "ORDS_PUBLIC_USER2", pool.getPassword("db.password"))) {
            assertTrue(c.isValid(1));
        }
    }

    @Test
    void baasInstallAndUninstallInAPool() throws Exception {
        install();
        // The key my-key is kept in the pool's wallet, not in pool.xml.
        run(InstallType.INSTALL_BAAS, "1\n2\nmy-key\nSYS\nsecret\n");
        assertEquals("my-key", pool("default").getPassword("baas.encryption.secret"));
        assertEquals("1.0-SNAPSHOT", query("sys", "secret", "select version from baassys.baas_version"));

        // Uninstalling the feature drops only BAASSYS (one user, so the runtime role stays) and
        // removes the feature switch and key from the saved pool.
        run(InstallType.UNINSTALL_BAAS, "1\nSYS\nsecret\n1\n");
        assertEquals("0", query("sys", "secret", "select count(*) from sys.all_users where username = 'BAASSYS'"));
        assertEquals(null, pool("default").get("feature.osbdt"));
        assertEquals(null, pool("default").get("baas.encryption.secret"));
    }
}
