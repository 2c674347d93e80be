package oracle.dbtools.jdbc.pools;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.jdbc.pools.local.LocalPathMappings;
import oracle.dbtools.plugin.api.jdbc.JDBCDataSource;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.RequestMapper;
import oracle.dbtools.url.mapping.db.DatabaseTenantMappingBase;
import oracle.dbtools.url.mapping.db.DatabaseURLMapping;
import oracle.dbtools.url.mapping.tenant.TenantMappingCacheFactory;

/**
 * A request routed to one pool: the request carries the pool's data source and locator (as the
 * attributes named after {@link JDBCDataSource} and {@link JDBCPoolLocator}) down the chain, the
 * pool's base path (if any) part of its context path. A pool reached by hostname that also has
 * paths serves only those paths.
 */
public class JDBCTenantMapping extends DatabaseTenantMappingBase {
	private final RequestMapper mapper;
	private final JDBCPoolLocator locator;
	private final LocalPathMappings pathMappings;
	private final JDBCDataSource dataSource;

	JDBCTenantMapping(Log log, TenantMappingCacheFactory cacheFactory, RequestMapper mapper, JDBCPoolLocator locator,
			LocalPathMappings pathMappings, JDBCDataSource dataSource) {
		super(log, cacheFactory);
		this.mapper = mapper;
		this.locator = locator;
		this.pathMappings = pathMappings;
		this.dataSource = dataSource;
	}

	@Override
	public DatabaseURLMapping databaseMapping() {
		return new DatabaseURLMapping(dataSource);
	}

	@Override
	protected void dispatchSelf(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		// A pool with paths answers 404 to any other path.
		if (pathMappings != null && pathMappings.map(request, locator).isEmpty()) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		log.fine(request.getMethod() + " " + request.getRequestURL() + ": pool " + locator.id() + " (" + mapper + ")");
		// The attributes are set before the chain, so code further down finds the pool.
		request.setAttribute(JDBCDataSource.class.getName(), dataSource);
		request.setAttribute(JDBCPoolLocator.class.getName(), locator);
		// The request passed down is seen from below the pool's base path.
		chain.doFilter(mapper.below(request), response);
	}
}
