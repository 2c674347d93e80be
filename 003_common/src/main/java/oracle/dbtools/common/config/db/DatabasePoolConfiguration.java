package oracle.dbtools.common.config.db;

import oracle.dbtools.common.SecureConfiguration;

/**
 * The settings of a database pool.
 */
public interface DatabasePoolConfiguration extends SecureConfiguration {
	/**
	 * Pools built by PoolDataSourceBuilder use schema type UNKNOWN and the user name as schema.
	 */
	DataSourceIdentifier id();
}
