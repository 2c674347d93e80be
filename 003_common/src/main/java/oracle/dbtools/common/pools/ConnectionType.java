package oracle.dbtools.common.pools;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.OracleConnection;

/**
 * The kinds of database a connection can reach.
 */
public enum ConnectionType {
	ORACLE(OracleConnection.class);

	private final Class<? extends Connection> type;

	ConnectionType(Class<? extends Connection> type) {
		this.type = type;
	}

	/**
	 * @return true when the connection is, or wraps, one of this kind
	 */
	public boolean matches(Connection connection) {
		try {
			// isWrapperFor also finds an OracleConnection behind pool or proxy wrappers.
			return connection.isWrapperFor(type);
		} catch (SQLException e) {
			// A connection that cannot answer counts as not of this kind instead of failing.
			return false;
		}
	}
}
