package oracle.dbtools.common.config.db;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.dbtools.common.pools.ConnectionDescriptor;

/**
 * Opens connections to one schema of a pool.
 */
public interface SchemaConnectionFactory {
	/**
	 * Tells the database apart, for instance by the role that makes a user its administrator.
	 */
	ConnectionDescriptor connectionDescriptor();

	Connection getConnection() throws SQLException;

	DataSourceIdentifier id();

	/**
	 * @return true when connections use the credentials of each request rather than the pool's
	 */
	boolean useRequestCredentials();
}
