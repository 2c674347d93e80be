package oracle.dbtools.common.pools;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.dbtools.common.config.db.ConfiguredPoolDataSource;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.jdbc.ConnectionPoolException;

/**
 * A pool and, when one is named, the schema its connections work in.
 */
public final class DataSourceTarget {
	private final ConfiguredPoolDataSource dataSource;
	private final String schema;

	private DataSourceTarget(ConfiguredPoolDataSource dataSource, String schema) {
		this.dataSource = dataSource;
		this.schema = schema;
	}

	public static DataSourceTarget of(ConfiguredPoolDataSource dataSource) {
		return new DataSourceTarget(dataSource, null);
	}

	/**
	 * @return the pool's identifier, with the schema named here when there is one
	 */
	public DataSourceIdentifier id() {
		DataSourceIdentifier pool = dataSource.id();
		// A named schema keeps the pool's schema type and replaces only the schema name.
		return schema == null ? pool : DataSourceIdentifier.of(pool.schemaType(), schema);
	}

	public Builder modify() {
		return new Builder(this);
	}

	/**
	 * @return true while the pool runs
	 */
	public boolean isValid() {
		return dataSource.isValid();
	}

	/**
	 * @return a connection of the pool, working in the schema named here when there is one
	 * @throws ConnectionPoolException when the pool no longer runs
	 */
	public Connection getConnection() throws SQLException, ConnectionPoolException {
		// Checked before borrowing, so a stopped pool fails with its own name rather than with a
		// driver error.
		if (!isValid()) {
			throw new ConnectionPoolException("The pool " + dataSource.getConnectionPoolName() + " is not running");
		}
		Connection connection = dataSource.getConnection();
		if (schema != null) {
			try {
				// Set on every borrow, so the connection works in this schema whatever it was set
				// to before.
				connection.setSchema(schema);
			} catch (SQLException | RuntimeException e) {
				try {
					// The caller never gets this connection, so it is closed here; a close failure
					// is attached to the first error as suppressed.
					connection.close();
				} catch (SQLException closeFailure) {
					e.addSuppressed(closeFailure);
				}
				// The caller sees the setSchema failure, not the close failure.
				throw e;
			}
		}
		return connection;
	}

	public static final class Builder {
		private final ConfiguredPoolDataSource dataSource;
		private String schema;

		private Builder(DataSourceTarget target) {
			this.dataSource = target.dataSource;
			// Starts from the target's schema, so build() without changes gives an equal target.
			this.schema = target.schema;
		}

		/**
		 * @param schema the schema, or null for the pool's own
		 */
		public Builder schema(String schema) {
			this.schema = schema;
			return this;
		}

		public DataSourceTarget build() {
			return new DataSourceTarget(dataSource, schema);
		}
	}
}
