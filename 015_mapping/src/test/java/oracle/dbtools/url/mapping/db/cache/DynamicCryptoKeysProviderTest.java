/*
 * Creates the crypto-key table in a database reached over JDBC and stores one schema's encryption
 * and MAC keys. It then obtains DynamicCryptoKeysProvider through URLMappingModule and checks that
 * each returned key is the MD5 of the stored key followed by the database id. A schema with no row
 * must give null.
 */
package oracle.dbtools.url.mapping.db.cache;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.auth.crypto.CryptoKeys;
import oracle.dbtools.common.config.db.PoolDataSourceBuilder;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.URLMappingModule;

class DynamicCryptoKeysProviderTest {
    @TempDir
    Path standin;

    @Test
    void readsTheSchemaKeysDigestedWithTheDatabaseId() throws Exception {
        System.setProperty("oracle.standin.dir", standin.toString());
        String url = "jdbc:oracle:thin:@localhost:1521/keys";
        byte[] enc = {1, 2, 3, 4};
        byte[] mac = {5, 6, 7, 8};
        byte[] dbid;
        // The key table, as the installer makes it
        try (Connection admin = DriverManager.getConnection(url, "admin", "admin"); Statement ddl = admin.createStatement()) {
            ddl.execute("create user ords_metadata identified by secret");
            ddl.execute("create table ords_metadata.unified_pool_config (workspace_identifier varchar2(128),"
                    + " schema_type varchar2(30), enc_key raw(2000), mac_key raw(2000))");
        }
        try (Connection admin = DriverManager.getConnection(url, "admin", "admin");
                PreparedStatement insert = admin.prepareStatement(
                        "insert into ords_metadata.unified_pool_config values (?, 'ORDS', ?, ?)");
                ResultSet id = admin.createStatement()
                        .executeQuery("select CON_ID_TO_DBID(SYS_CONTEXT('USERENV', 'CON_ID')) from dual")) {
            // The row is keyed HR in upper case but looked up below as hr, so the assertion passes
            // only if the provider matches the name regardless of case.
            insert.setString(1, "HR");
            insert.setBytes(2, enc);
            insert.setBytes(3, mac);
            insert.executeUpdate();
            // The database id of the session's container; md5 below appends the bytes the driver
            // returns for it to each key.
            id.next();
            dbid = id.getBytes(1);
        }
        DataSourceTarget pool = DataSourceTarget.of(new PoolDataSourceBuilder(Log.of("test"), "keys", ConfigurationMap
                .builder().add("db.customURL", url).add("db.username", "admin").add("db.password", "admin").build()).build());
        // The provider is obtained from the injection container rather than by its constructor, so
        // URLMappingModule's registrations are exercised too.
        DynamicCryptoKeysProvider keys = new Services(null).module(URLMappingModule.class)
                .acquire(DynamicCryptoKeysProvider.class);

        CryptoKeys hr = keys.getSchemaCryptoKeys(pool.modify().schema("hr").build());
        assertArrayEquals(md5(enc, dbid), hr.encryptionKey());
        assertArrayEquals(md5(mac, dbid), hr.macKey());
        // scott has no row in the table, so the provider must return null rather than throw or
        // return empty keys.
        assertNull(keys.getSchemaCryptoKeys(pool.modify().schema("scott").build()));
    }

    /**
     * Builds the expected digest: one buffer of key.length + dbid.length bytes holding the key and
     * then the database id, hashed with MD5.
     */
    private static byte[] md5(byte[] key, byte[] dbid) throws Exception {
        return MessageDigest.getInstance("MD5").digest(ByteBuffer.allocate(key.length + dbid.length).put(key).put(dbid).array());
    }
}
