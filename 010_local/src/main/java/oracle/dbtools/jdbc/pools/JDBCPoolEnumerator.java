package oracle.dbtools.jdbc.pools;

/**
 * Lists the pools that can serve requests.
 */
public interface JDBCPoolEnumerator {
	/**
	 * This gives the locators of the pools that can serve requests.
	 */
	Iterable<JDBCPoolLocator> poolLocators();
}
