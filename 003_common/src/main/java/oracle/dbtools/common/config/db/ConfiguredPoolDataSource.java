package oracle.dbtools.common.config.db;

import java.util.Optional;

import oracle.dbtools.common.jdbc.HasConfiguration;
import oracle.dbtools.common.pools.ConnectionDescriptor;
import oracle.dbtools.plugin.api.jdbc.JDBCDataSource;
import oracle.ucp.UniversalConnectionPool;
import oracle.ucp.jdbc.PoolDataSource;

public interface ConfiguredPoolDataSource extends PoolDataSource, HasConfiguration, HasConnectionDescriptor, HasUniversalConnectionPool, JDBCDataSource, AutoCloseable {
		
	@Override
	void close();
	
	@Override
	DatabasePoolConfiguration conf();
	
	/**
	 * Read-only view over the pool data source that also exposes its configuration, descriptor and
	 * pool, and is closed through AutoCloseable.
	 */
	@Override
	ConnectionDescriptor descriptor();
	
	/**
	 * The identifier is taken from the configuration, so two sources built from the same
	 * configuration report the same id.
	 */
	@Override
	default DataSourceIdentifier id(){
		return conf().id();
	}
	/**
	 * The OCI connection factory for this data source, if any.
	 * @return the factory, or empty if there is none.
	 */
	default Optional<OCIConnectionFactory> ociConnectionFactory(){
		return Optional.empty();
	}
	
	/**
	 * @return true if the underlying pool is running or starting.
	 */
	boolean isValid();
	
	@Override
	UniversalConnectionPool universalConnectionPool();
	
}
