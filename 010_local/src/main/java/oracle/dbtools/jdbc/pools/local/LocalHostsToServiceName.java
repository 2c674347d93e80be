/*
 * Holds, side by side, the parsed hosts-to-service-name file and the locator of the default pool
 * whose settings serve those services. Both fields are set once, through of, and never change.
 */
package oracle.dbtools.jdbc.pools.local;

import oracle.dbtools.common.config.db.HostsToServiceName;

/**
 * The hosts-to-service-name file and the default pool that serves its services.
 */
final class LocalHostsToServiceName {
	private final HostsToServiceName hostsToServiceName;
	private final LocalPoolLocator defaultPoolLocator;

	private LocalHostsToServiceName(HostsToServiceName hostsToServiceName, LocalPoolLocator defaultPoolLocator) {
		this.hostsToServiceName = hostsToServiceName;
		this.defaultPoolLocator = defaultPoolLocator;
	}

	/**
	 * Nothing is checked here, so either part is null if passed as null.
	 */
	static LocalHostsToServiceName of(HostsToServiceName hostsToServiceName, LocalPoolLocator defaultPoolLocator) {
		return new LocalHostsToServiceName(hostsToServiceName, defaultPoolLocator);
	}

	HostsToServiceName hostsToServiceName() {
		return hostsToServiceName;
	}

	LocalPoolLocator defaultPoolLocator() {
		return defaultPoolLocator;
	}
}
