/*
 * Caches per-data-source crypto keys read from the ORDS metadata tables, keyed only by the data
 * source identifier. Callers either probe for an existing entry or pass a connection through
 * getCryptoKeys, which lets the Caffeine loader query unified_pool_config and fall back to
 * pool_config only when that query throws SQLException. The statement variant follows the database
 * major version: from 19 up the query also returns a database id. When that id is present, both
 * keys are replaced by MD5 digests of the key bytes followed by the id bytes. The connection rides
 * inside the cache key only so the loader can use it, and plays no part in key equality.
 */
package oracle.dbtools.url.mapping.db.cache;

import com.github.benmanes.caffeine.cache.CacheLoader;
import com.github.benmanes.caffeine.cache.LoadingCache;

import jakarta.inject.Inject;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.dbtools.auth.crypto.CryptoKeys;
import oracle.dbtools.cache.CacheConfigurations;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
@ApplicationScoped
public class CryptoKeysCache {

    private final Log log;
    /**
     * Size and expiry come from the cryptoKeys cache configuration; a null result from the loader
     * is not stored, so a missing row is queried again on the next get.
     */
    private final LoadingCache<CryptoKeyRequest, CryptoKeys> cryptoKeysCache;

    // cryptokeys query, workspace_identifier is the schema in ords_metadata.unified_pool_config
    private static final String CRYPTO_KEYS_STMT = "select o.enc_key, o.mac_key, CON_ID_TO_DBID(SYS_CONTEXT('USERENV', 'CON_ID')) as GUID from ords_metadata.unified_pool_config o where o.workspace_identifier = upper(?) AND o.schema_type <> 'APEX'";
    /**
     * The variants used below major version 19 select a null GUID, so loadKeys returns the stored
     * keys unchanged.
     */
    private static final String CRYPTO_KEYS_STMT_11 = "select o.enc_key, o.mac_key, null as GUID from ords_metadata.unified_pool_config o where o.workspace_identifier = upper(?) AND o.schema_type <> 'APEX'";
    // cryptokeys fallback query against ords_metadata.pool_config
    private static final String CRYPTO_KEYS_FAILOVER_STMT = "select enc_key, mac_key, CON_ID_TO_DBID(SYS_CONTEXT('USERENV', 'CON_ID')) as GUID from ords_metadata.pool_config where workspace_identifier = upper(?)";
    private static final String CRYPTO_KEYS_FAILOVER_STMT_11 = "select enc_key, mac_key, null as GUID from ords_metadata.pool_config where workspace_identifier = upper(?)";
    /**
     * Compared with the JDBC major version, for example 12 < 19 picks the _11 statements, while 19
     * or 23 picks the CON_ID_TO_DBID ones.
     */
    private static final int DB_CON_ID_TO_DB_ID_MIN_VERSION = 19;

    @Inject
    public CryptoKeysCache(Log log, CacheConfigurations cacheConf) {
        this.log = log;
        cryptoKeysCache = cacheConf.cryptoKeys().caffeineCacheBuilder().build(new CryptoKeyLoader());
    }

    /**
     * Returns null without touching the cache when the connection or identifier is null or the
     * schema is null or empty; otherwise a cache miss runs the loader on this caller's connection.
     */
    CryptoKeys getCryptoKeys(Connection conn, DataSourceIdentifier dataSourceIdentifier) {
        if (conn != null && dataSourceIdentifier != null && dataSourceIdentifier.schema() != null && !dataSourceIdentifier.schema().isEmpty()) {
            CryptoKeyRequest request = new CryptoKeyRequest(conn, dataSourceIdentifier);
            return cryptoKeysCache.get(request);
        } else {
            return null;
        }
    }

    /**
     * A null connection is enough here because request equality ignores the connection, so this
     * finds entries loaded earlier through getCryptoKeys.
     */
    CryptoKeys getCryptoKeysIfPresent(DataSourceIdentifier dataSourceIdentifier) {
        CryptoKeyRequest request = new CryptoKeyRequest(null, dataSourceIdentifier);
        return cryptoKeysCache.getIfPresent(request);
    }

    /**
     * Cache key that carries the loader's connection alongside the identifier that actually
     * decides equality.
     */
    private static class CryptoKeyRequest {
        final Connection conn;
        final DataSourceIdentifier dataSourceIdentifier;

        CryptoKeyRequest(Connection conn, DataSourceIdentifier dataSourceIdentifier) {
            this.conn = conn;
            this.dataSourceIdentifier = dataSourceIdentifier;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            CryptoKeyRequest that = (CryptoKeyRequest) obj;
            // Only the identifier is compared, so two requests with different connections hit the
            // same entry.
            return dataSourceIdentifier.equals(that.dataSourceIdentifier);
        }

        @Override
        public int hashCode() {
            return dataSourceIdentifier.hashCode();
        }
    }

    /**
     * Inner class so load can reach the enclosing log and statement constants.
     */
    private class CryptoKeyLoader implements CacheLoader<CryptoKeyRequest, CryptoKeys> {

        /**
         * A SQLException from the unified query triggers the pool_config query, but an empty
         * result from the unified query returns null with no fallback. A SQLException from the
         * fallback query is not caught and leaves load.
         */
        @Override
        public CryptoKeys load(CryptoKeyRequest request) throws Exception {
            try (PreparedStatement stmt = getCryptoKeysQuery(request.conn)) {
                // The schema is upper-cased here and again by upper(?) in the SQL, so either form
                // matches.
                stmt.setString(1, request.dataSourceIdentifier.schema().toUpperCase());
                try (ResultSet rs = stmt.executeQuery()) {
                    CryptoKeys keys = loadKeys(rs);
                    if (keys != null) {
                        return keys;
                    }
                }
            } catch (SQLException e) {
                // not unified so could be failover scenario
                log.warning("APEX/ORDS integration disabled - cannot read from ORDS_METADATA.UNIFIED_POOL_CONFIG in schema: " + request.dataSourceIdentifier.schema() +  " error: " + e.getMessage());
                // non-unified metadata so load the failover config
                try (PreparedStatement stmt = getCryptoKeysFailoverQuery(request.conn)) {
                    stmt.setString(1, request.dataSourceIdentifier.schema().toUpperCase());
                    try (ResultSet rs = stmt.executeQuery()) {
                        CryptoKeys keys = loadKeys(rs);
                        if (keys!=null) {
                            return keys;
                        }
                    }
                }
            }
            // Reached when the query that ran found no row; the cache then records no entry.
            return null;
        }

        /**
         * Reads only the first row; extra rows for the same workspace are ignored.
         */
        private CryptoKeys loadKeys(ResultSet rs) throws SQLException {
            if (rs.next()) {
                byte[] encryptionKey = rs.getBytes("ENC_KEY");
                byte[] macKey = rs.getBytes("MAC_KEY");
                byte[] guidBytes = rs.getBytes("GUID");
                byte[] newMac = null;
                byte[] newEnc = null;
                // If we have a database id then we need to change the keys by digesting them together with it.
                // If we do not then we can just set the encryptionKey and macKey to what we read from the database.
                if (guidBytes != null && guidBytes.length > 0) {
                    // Each key is followed by the id bytes, for example a 32-byte key and an
                    // 8-byte id give a 40-byte input, and MD5 always yields a 16-byte key whatever
                    // the input length.
                    try {
                        ByteBuffer macBuffer = ByteBuffer.allocate(macKey.length + guidBytes.length);
                        macBuffer.put(macKey);
                        macBuffer.put(guidBytes);
                        ByteBuffer encBuffer = ByteBuffer.allocate(encryptionKey.length + guidBytes.length);
                        encBuffer.put(encryptionKey);
                        encBuffer.put(guidBytes);
                        newMac = MessageDigest.getInstance("MD5").digest(macBuffer.array());
                        newEnc = MessageDigest.getInstance("MD5").digest(encBuffer.array());
                    } catch (Exception e) {
                        // If digesting fails, the raw keys are used so a key set is still
                        // returned.
                        log.severe("Error generating digested composed cryptokeys.");
                        newMac = macKey;
                        newEnc = encryptionKey;
                    }
                } else {
                    // No id, either from the pre-19 statements or a null or empty GUID column,
                    // keeps the stored keys as they are.
                    newMac = macKey;
                    newEnc = encryptionKey;
                }
                CryptoKeys.Builder crypto = CryptoKeys.builder();
                crypto.encryptionKey(newEnc);
                crypto.macKey(newMac);
                return crypto.build();
            }
            return null;
        }

        /**
         * When the metadata lookup fails, the default of 21 is at least 19, so the statements that
         * compute the database id are chosen.
         */
        private int getDatabaseVersion(Connection conn) {
            int dbVersion = 21;
            try {
                dbVersion = conn.getMetaData().getDatabaseMajorVersion();
            } catch (SQLException e) {
                log.fine("Error retrieving the DB major version using JDBC.");
            }
            return dbVersion;
        }


        /**
         * Asks the connection for its version on each call, so the unified and failover paths each
         * make their own lookup.
         */
        private PreparedStatement getCryptoKeysQuery(Connection conn) throws SQLException {
            int dbVersion = getDatabaseVersion(conn);
            PreparedStatement stmt;
            if (dbVersion < DB_CON_ID_TO_DB_ID_MIN_VERSION) {
                stmt = conn.prepareStatement(CRYPTO_KEYS_STMT_11);
            } else {
                stmt = conn.prepareStatement(CRYPTO_KEYS_STMT);
            }
            return stmt;
        }

        /**
         * Same version rule as getCryptoKeysQuery, applied to the pool_config statements used
         * after the unified query fails.
         */
        private PreparedStatement getCryptoKeysFailoverQuery(Connection conn) throws SQLException {
            int dbVersion = getDatabaseVersion(conn);
            PreparedStatement stmt;
            if (dbVersion < DB_CON_ID_TO_DB_ID_MIN_VERSION) {
                stmt = conn.prepareStatement(CRYPTO_KEYS_FAILOVER_STMT_11);
            } else {
                stmt = conn.prepareStatement(CRYPTO_KEYS_FAILOVER_STMT);
            }
            return stmt;
        }
    }

}
