package oracle.dbtools.common.jdbc;

/**
 * A pool cannot give connections, for example because it is closed.
 */
public class ConnectionPoolException extends Exception {
	/**
	 * A fixed value keeps serialized forms readable when the class changes.
	 */
	private static final long serialVersionUID = 1L;

	public ConnectionPoolException(String message) {
		super(message);
	}
}
