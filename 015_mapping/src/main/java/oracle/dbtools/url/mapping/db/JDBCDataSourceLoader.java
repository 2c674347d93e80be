package oracle.dbtools.url.mapping.db;

import java.util.Optional;

import oracle.dbtools.plugin.api.jdbc.JDBCDataSource;
import oracle.dbtools.url.mapping.tenant.TenantMappingIdentifier;

/**
 * Finds the data source of the pool that serves an identifier.
 */
public interface JDBCDataSourceLoader {
    /**
     * Empty when this loader has no pool for the identifier, which lets the next loader try.
     */
    Optional<JDBCDataSource> dataSource(TenantMappingIdentifier id);

    /**
     * @return the data source of the default pool
     */
    Optional<JDBCDataSource> defaultDataSource();
}
