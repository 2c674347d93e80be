package oracle.dbtools.jdbc.pools;

import oracle.dbtools.common.SecureConfiguration;

/**
 * Finds a database pool and its settings.
 */
public interface JDBCPoolLocator {
	/**
	 * @return the pool's name
	 */
	String id();

	/**
	 * @return the settings the pool's data source is built from
	 */
	SecureConfiguration conf();
}
