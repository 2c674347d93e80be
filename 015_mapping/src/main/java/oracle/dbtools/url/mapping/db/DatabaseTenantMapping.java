package oracle.dbtools.url.mapping.db;

import oracle.dbtools.url.mapping.tenant.TenantMapping;

/**
 * A tenant served by a database pool.
 */
public interface DatabaseTenantMapping extends TenantMapping {
    /**
     * @return the pool's mapping, or null when there is none
     */
    DatabaseURLMapping databaseMapping();
}
