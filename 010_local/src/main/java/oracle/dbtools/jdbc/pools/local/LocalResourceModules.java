package oracle.dbtools.jdbc.pools.local;

/**
 * Resources that other modules add to local pools; there are none yet.
 */
public final class LocalResourceModules {
	/**
	 * No instance can be made outside this class.
	 */
	private LocalResourceModules() {
	}
}
