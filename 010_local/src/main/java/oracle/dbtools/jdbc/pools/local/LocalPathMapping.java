/*
 * Pairs the mapper of one path with the locator of the pool it routes to. Both are set at
 * construction and only read afterwards.
 */
package oracle.dbtools.jdbc.pools.local;

import oracle.dbtools.jdbc.pools.JDBCPoolLocator;
import oracle.dbtools.url.mapping.RequestMapper;

/**
 * A path of a paths file and its pool.
 */
public final class LocalPathMapping {
	private final RequestMapper mapper;
	private final JDBCPoolLocator poolLocator;

	public LocalPathMapping(RequestMapper mapper, JDBCPoolLocator poolLocator) {
		this.mapper = mapper;
		this.poolLocator = poolLocator;
	}

	public RequestMapper getMapper() {
		return mapper;
	}

	public JDBCPoolLocator getPoolLocator() {
		return poolLocator;
	}
}
