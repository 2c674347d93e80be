package oracle.dbtools.jdbc.pools;

import jakarta.inject.Inject;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.config.db.ConfiguredPoolDataSource;
import oracle.dbtools.common.config.db.PoolDataSourceBuilder;
import oracle.dbtools.core.jdbc.DataSourceConfigurator;
import oracle.dbtools.jdbc.pools.local.LocalPathMappings;
import oracle.dbtools.plugin.api.Lifecycle;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.jdbc.JDBCDataSource;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.RequestMapper;
import oracle.dbtools.url.mapping.db.DatabaseTenantMapping;
import oracle.dbtools.url.mapping.db.DatabaseURLMapping;
import oracle.dbtools.url.mapping.db.HostsToServiceNameCache;
import oracle.dbtools.url.mapping.tenant.TenantMapping;
import oracle.dbtools.url.mapping.tenant.TenantMappingCacheFactory;

/**
 * Makes the mappings of requests to pools, and keeps one pooled data source a pool, made the first
 * time a request is routed to the pool and closed when the program stops or the pool is gone.
 */
@Provides
@ApplicationScoped
public class JDBCTenantMappings implements Lifecycle {
	private final Log log;
	private final TenantMappingCacheFactory cacheFactory;
	/**
	 * The map is keyed by locator equality. Equal locators share one data source.
	 */
	private final Map<JDBCPoolLocator, ConfiguredPoolDataSource> pools = new ConcurrentHashMap<>();

	@Inject
	JDBCTenantMappings(Log log, TenantMappingCacheFactory cacheFactory) {
		this.log = log;
		this.cacheFactory = cacheFactory;
	}

	public JDBCTenantMapping mapping(RequestMapper mapper, JDBCPoolLocator locator) {
		return mapping(mapper, locator, null);
	}

	/**
	 * @param pathMappings the paths of a pool reached by hostname, or null
	 */
	public JDBCTenantMapping mapping(RequestMapper mapper, JDBCPoolLocator locator, LocalPathMappings pathMappings) {
		// The data source is built at most once per locator, even under concurrent requests. When
		// build throws, nothing is stored and the next request tries again.
		ConfiguredPoolDataSource pool = pools.computeIfAbsent(locator, this::build);
		return new JDBCTenantMapping(log, cacheFactory, mapper, locator, pathMappings, pool);
	}

	/**
	 * The locator already names the service a host maps to, so the mapping needs nothing from the
	 * cache.
	 */
	public JDBCTenantMapping mapping(RequestMapper mapper, JDBCPoolLocator locator, LocalPathMappings pathMappings,
			HostsToServiceNameCache cache) {
		// The cache is not used.
		return mapping(mapper, locator, pathMappings);
	}

	/**
	 * @return the data source of the pool the mapping routes to, or null when it routes to none
	 */
	public JDBCDataSource dataSource(TenantMapping mapping) {
		DatabaseURLMapping database = mapping instanceof DatabaseTenantMapping tenant ? tenant.databaseMapping() : null;
		return database == null ? null : database.dataSource();
	}

	/**
	 * Closes the data source of a pool that no longer serves requests.
	 */
	public void close(JDBCPoolLocator locator) {
		// Removing first means a later mapping() builds a new data source instead of getting the
		// closed one.
		ConfiguredPoolDataSource pool = pools.remove(locator);
		if (pool != null) {
			pool.close();
		}
	}

	@Override
	public void startup() {
	}

	@Override
	public void shutdown() {
		// A mapping() call after shutdown would build a new data source.
		pools.values().forEach(ConfiguredPoolDataSource::close);
		pools.clear();
	}

	private ConfiguredPoolDataSource build(JDBCPoolLocator locator) {
		try {
			SecureConfiguration conf = locator.conf();
			PoolDataSourceBuilder builder = new PoolDataSourceBuilder(log, locator.id(), conf);
			// Settings that can configure a builder get to adjust it before the pool is made.
			if (conf instanceof DataSourceConfigurator configurator) {
				configurator.configure(builder);
			}
			ConfiguredPoolDataSource pool = builder.build();
			log.info("Pool " + locator.id() + ": " + pool.getURL() + " as " + pool.getUser());
			return pool;
		} catch (SQLException | IOException e) {
			// The error is unchecked because the function passed to computeIfAbsent cannot throw
			// checked exceptions.
			throw new IllegalStateException("Cannot make the data source of the pool " + locator.id(), e);
		}
	}
}
