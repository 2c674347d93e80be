/*
 * Derives, from a local pool, a locator for another service on the same database. Its id appends
 * the service name to the pool's, and its settings copy the pool's with the service name replaced.
 * The host context shows only in toString.
 */
package oracle.dbtools.jdbc.pools;

import java.util.Objects;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.jdbc.pools.local.LocalPoolLocator;
import oracle.dbtools.plugin.api.conf.HostContext;

/**
 * A pool's settings serving another database service: the service a host is mapped to, followed
 * by the pool's db.serviceNameSuffix.
 */
public final class JDBCServiceLocator implements JDBCPoolLocator {
	private final LocalPoolLocator pool;
	private final String serviceName;
	private final HostContext hostContext;

	private JDBCServiceLocator(LocalPoolLocator pool, String serviceName, HostContext hostContext) {
		this.pool = pool;
		this.serviceName = serviceName;
		this.hostContext = hostContext;
	}

	public static JDBCServiceLocator of(LocalPoolLocator pool, String serviceName, HostContext hostContext) {
		return new JDBCServiceLocator(pool, serviceName, hostContext);
	}

	@Override
	public String id() {
		return pool.id() + "/" + serviceName;
	}

	@Override
	public SecureConfiguration conf() {
		SecureConfiguration conf = pool.conf();
		// Drops db.customURL and db.sid so that only db.servicename names the target; for example,
		// service sales with suffix _ro gives sales_ro, and with no suffix just sales.
		return ConfigurationMap.builder().add(conf).remove("db.customURL").remove("db.sid")
				.add("db.servicename", serviceName + conf.get("db.serviceNameSuffix", "")).build();
	}

	@Override
	public boolean equals(Object obj) {
		// The host context is left out, so two hosts mapped to the same service of the same pool
		// compare equal and share one data source in JDBCTenantMappings, which keys its pools by
		// locator.
		return obj instanceof JDBCServiceLocator other && pool.equals(other.pool) && serviceName.equals(other.serviceName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(pool, serviceName);
	}

	@Override
	public String toString() {
		return id() + " for " + hostContext.host();
	}
}
