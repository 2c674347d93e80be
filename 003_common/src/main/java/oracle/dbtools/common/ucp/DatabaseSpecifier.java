package oracle.dbtools.common.ucp;

import oracle.dbtools.common.SecureConfiguration;

/**
 * Names the database a pool connects to, as a connect string: host:port/service, host:port:sid,
 * or the part after '@' of a custom URL.
 */
public final class DatabaseSpecifier {
	private final String specifier;

	private DatabaseSpecifier(String specifier) {
		this.specifier = specifier;
	}

	/**
	 * @return the database of the settings db.customURL, or db.hostname, db.port (default 1521)
	 *         and db.servicename or db.sid; null when they name none
	 */
	public static DatabaseSpecifier from(SecureConfiguration conf) {
		String url = conf.get("db.customURL");
		if (url != null && !url.isBlank()) {
			// Everything after the last '@': jdbc:oracle:thin:@db:1521/orcl gives db:1521/orcl. A
			// URL without '@' is kept whole, since lastIndexOf gives -1.
			return new DatabaseSpecifier(url.substring(url.lastIndexOf('@') + 1));
		}
		String host = conf.get("db.hostname");
		String port = conf.get("db.port", "1521");
		String service = conf.get("db.servicename");
		String sid = conf.get("db.sid");
		// && binds tighter than ||: null when there is no host, or neither a service nor a sid.
		if (host == null || service == null && sid == null) {
			return null;
		}
		// A service name wins over a sid. Host db, no port and service orcl give db:1521/orcl.
		return new DatabaseSpecifier(host + ":" + port + (service != null ? "/" + service : ":" + sid));
	}

	public static DatabaseSpecifier from(String alias) {
		return alias == null ? null : new DatabaseSpecifier(alias);
	}

	public String specifier() {
		return specifier;
	}

	@Override
	public String toString() {
		return specifier;
	}
}
