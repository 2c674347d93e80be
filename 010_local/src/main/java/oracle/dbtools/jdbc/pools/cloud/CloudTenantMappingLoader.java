package oracle.dbtools.jdbc.pools.cloud;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.conf.oci.OCIConfiguration;
import oracle.dbtools.jdbc.pools.JDBCPoolLocator;
import oracle.dbtools.jdbc.pools.JDBCTenantMapping;
import oracle.dbtools.jdbc.pools.JDBCTenantMappings;
import oracle.dbtools.plugin.api.Lifecycle;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.RequestMappers;
import oracle.dbtools.url.mapping.db.DatabaseTenantMapping;
import oracle.dbtools.url.mapping.db.DatabaseTenantMappingBase;
import oracle.dbtools.url.mapping.db.DatabaseURLMapping;
import oracle.dbtools.url.mapping.tenant.TenantMapping;
import oracle.dbtools.url.mapping.tenant.TenantMappingCacheFactory;
import oracle.dbtools.url.mapping.tenant.TenantMappingIdentifier;
import oracle.dbtools.url.mapping.tenant.TenantMappingLoader;

/**
 * Routes every request to a pool of the cloud configuration, the one whose poolRouteValue the
 * request names: with the setting security.externalMappingPathPrefix, by its first path segment
 * after the context path, else by the value of its header that security.externalHostMappingHeader
 * names. A request naming no pool is not found. The pools' data sources are made at the start, each
 * with the pool's settings over the global ones, and again for the pools that {@link #refresh()} finds
 * changed or added. Without a cloud configuration it routes nothing.
 */
@Provides
@ApplicationScoped
@Priority(2000)
public class CloudTenantMappingLoader implements TenantMappingLoader, Lifecycle {
	private final Log log;
	private final OCIConfiguration cloud;
	private final JDBCTenantMappings tenantMappings;
	private final RequestMappers mappers;
	private final TenantMappingCacheFactory cacheFactory;
	private final boolean byPath;
	private final String header;
	/**
	 * located is used only inside the synchronized refresh. pools and mapping are read by request
	 * threads, so they are volatile.
	 */
	private Map<String, CloudPool> located = Map.of();
	private volatile Map<String, JDBCTenantMapping> pools = Map.of();
	private volatile Optional<TenantMapping> mapping = Optional.empty();

	@Inject
	CloudTenantMappingLoader(Log log, @oracle.dbtools.plugin.api.di.annotations.Optional OCIConfiguration cloud,
			JDBCTenantMappings tenantMappings, RequestMappers mappers, TenantMappingCacheFactory cacheFactory,
			@Named("security.externalMappingPathPrefix") Boolean byPath,
			@Named("security.externalHostMappingHeader") String header) {
		this.log = log;
		this.cloud = cloud;
		this.tenantMappings = tenantMappings;
		this.mappers = mappers;
		this.cacheFactory = cacheFactory;
		// A missing setting counts as false.
		this.byPath = Boolean.TRUE.equals(byPath);
		this.header = header;
	}

	@Override
	public Optional<TenantMapping> load(TenantMappingIdentifier id) {
		// The mapping is empty until startup has refreshed, so without a cloud configuration
		// nothing is routed.
		return mapping;
	}

	@Override
	public void startup() {
		// Without a cloud configuration, refresh would fail on the null cloud.
		if (cloud != null) {
			refresh();
		}
	}

	/**
	 * Routes the pools of the cloud configuration as it is now: a pool no longer there is not found
	 * and its data source closed; an added pool, or one whose settings changed, gets a new data source.
	 * When a pool's data source cannot be made, the routing stays as it was.
	 */
	public synchronized void refresh() {
		Map<String, CloudPool> now = new LinkedHashMap<>();
		Map<String, JDBCTenantMapping> routed = new LinkedHashMap<>();
		// gone starts with every earlier pool. Each pool still present and unchanged is taken out,
		// leaving the removed and changed ones to close.
		Map<String, CloudPool> gone = new LinkedHashMap<>(located);
		try {
			cloud.poolSettings().forEach((route, conf) -> {
				// The pool's settings are added after the global ones and take their place.
				CloudPool pool = new CloudPool(route, ConfigurationMap.builder().add(cloud.globalSettings()).add(conf).build());
				CloudPool before = gone.get(route);
				if (before != null && same(before.conf(), pool.conf())) {
					// Keeping the earlier locator keeps its data source. A changed pool is a new
					// locator and gets a new data source.
					pool = gone.remove(route);
				}
				now.put(route, pool);
				// This builds the pool's data source now, and a failure throws here.
				routed.put(route, tenantMappings.mapping(byPath ? mappers.basePath(route) : mappers.anyPath(), pool));
			});
		} catch (RuntimeException e) {
			// Only the data sources made in this run are closed. The fields are not assigned, so
			// the earlier routing goes on serving.
			now.values().stream().filter(pool -> !located.containsValue(pool)).forEach(tenantMappings::close);
			throw e;
		}
		// Old data sources are closed only after every new one was built.
		gone.values().forEach(tenantMappings::close);
		located = now;
		pools = routed;
		// The new mapping reads pools on each request.
		mapping = Optional.of(new PoolsMapping(log, cacheFactory));
	}

	/** Whether two settings hold the same names and text values */
	private static boolean same(SecureConfiguration a, SecureConfiguration b) {
		for (String name : a) {
			if (!b.containsKey(name) || !Objects.equals(a.get(name), b.get(name))) {
				return false;
			}
		}
		// The size check catches names that only b holds.
		return a.size() == b.size();
	}

	@Override
	public void shutdown() {
	}

	/** A pool of the cloud configuration, named by its route value */
	private record CloudPool(String id, SecureConfiguration conf) implements JDBCPoolLocator {
	}

	/**
	 * Its databaseMapping is null, so JDBCTenantMappings.dataSource gives null for it.
	 */
	private final class PoolsMapping extends DatabaseTenantMappingBase {
		PoolsMapping(Log log, TenantMappingCacheFactory cacheFactory) {
			super(log, cacheFactory);
		}

		@Override
		public DatabaseURLMapping databaseMapping() {
			return null;
		}

		@Override
		protected Optional<DatabaseTenantMapping> load(String prefix) {
			// In path mode, the first segment names the pool. An unknown segment finds no mapping.
			return byPath ? Optional.ofNullable(pools.get(prefix)) : Optional.empty();
		}

		@Override
		protected void dispatchSelf(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
				throws IOException, ServletException {
			// pools is a LinkedHashMap whenever this mapping exists, so a request without the
			// header looks up null and finds no pool.
			JDBCTenantMapping pool = byPath || header == null ? null : pools.get(request.getHeader(header));
			if (pool == null) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
			} else {
				pool.doFilter(request, response, chain);
			}
		}
	}
}
