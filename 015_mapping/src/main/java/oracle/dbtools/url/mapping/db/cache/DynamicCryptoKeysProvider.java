package oracle.dbtools.url.mapping.db.cache;

import jakarta.inject.Inject;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.dbtools.auth.crypto.CryptoKeys;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.pools.ConnectionType;
import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
@ApplicationScoped
public class DynamicCryptoKeysProvider {
    
    private final CryptoKeysCache cryptoKeysCache;
    private final Log log;

    @Inject
    public DynamicCryptoKeysProvider(
            Log log,
            CryptoKeysCache cryptoKeysCache) {
        this.cryptoKeysCache = cryptoKeysCache;
        this.log = log;
    }

    /**
     * Checks the cache first. Returns null if nothing is cached and the target is invalid, no
     * connection is obtained, the connection is not Oracle, or an error occurs.
     */
    public CryptoKeys getSchemaCryptoKeys(DataSourceTarget target) {
        CryptoKeys cryptoKeys = null;
        // first we want to see if we have it in the cache
        cryptoKeys = cryptoKeysCache.getCryptoKeysIfPresent(target.id());
        if (cryptoKeys != null) {
            return cryptoKeys;
        }
        // if we didn't find it in the cache then we need to go and load it
        // using a target without a schema override
        final DataSourceTarget normalized = target.modify().schema(null).build();
        if (normalized.isValid()) {
            try (Connection cryptoConn = normalized.getConnection()) {
                if (cryptoConn != null && ConnectionType.ORACLE.matches(cryptoConn)) {
                    cryptoKeys = cryptoKeysCache.getCryptoKeys(cryptoConn, target.id());
                }
            } catch (SQLException | ConnectionPoolException e) {
                // Errors are only logged, and the caller receives null.
                log.warning(e);
            }
        }
        return cryptoKeys;
    }
}
