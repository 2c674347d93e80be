package oracle.dbtools.common.config.db;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.util.SecretsUtil;
import oracle.dbtools.core.jdbc.DataSourceBuilder;
import oracle.dbtools.core.jdbc.DataSourceConfigurator;
import oracle.dbtools.core.oci.AuthenticationProvider;
import oracle.dbtools.core.oci.OCIClientException;
import oracle.dbtools.core.oci.OCIDatabaseClient;
import oracle.dbtools.core.oci.OCIProfile;

/**
 * Opens connections through a cloud Database Tools connection, named by the settings'
 * db.databaseToolsConnection: the cloud's Database Tools service gives its connect string, user,
 * password secret, properties and wallet. The service is reached as db.authProvider says: with
 * oci-profile, by the profile db.ociProfile (default DEFAULT), else as the instance.
 */
public class OCIConnectionFactory implements DataSourceConfigurator {
	private final SecureConfiguration properties;
	private final String username;
	private final String password;

	private OCIConnectionFactory(Builder builder) {
		this.properties = builder.properties;
		this.username = builder.username;
		this.password = builder.password;
	}

	/**
	 * @return a new connection, as the builder's user when one was given
	 */
	public Connection getConnection() throws SQLException {
		// Opens one driver connection with whatever the builder holds, instead of a pool.
		DataSourceBuilder<Connection> connection = new DataSourceBuilder<>() {
			@Override
			public Connection build() throws SQLException {
				Properties info = new Properties();
				// The service's properties go in first, so the user and password set below replace
				// any of the same name.
				info.putAll(connectionProperties());
				if (user() != null) {
					info.setProperty("user", user());
				}
				if (password() != null) {
					// The password is turned into plain text only when handed to the driver.
					info.setProperty("password", SecretsUtil.decryptSecret(password()));
				}
				return DriverManager.getConnection(url(), info);
			}
		};
		connection.user(username);
		if (password != null) {
			connection.password(SecretsUtil.toTextSecret(password.toCharArray(), true));
		}
		// Runs after the builder's credentials are set, so those take precedence over the
		// service's.
		configure(connection);
		return connection.build();
	}

	/**
	 * Gives the data source the URL, properties and wallet of the Database Tools connection, and its
	 * user and password unless the data source has credentials already.
	 *
	 * @throws SQLException when the connection cannot be had from the service
	 */
	@Override
	public void configure(DataSourceBuilder<?> dataSourceBuilder) throws SQLException {
		// Without settings there is no connection name and the instance's own authentication is
		// used.
		String ocid = properties == null ? null : properties.get("db.databaseToolsConnection");
		// Any letter case of oci-profile selects profile authentication, with the profile DEFAULT
		// when db.ociProfile is unset.
		AuthenticationProvider authentication = "oci-profile".equalsIgnoreCase(properties == null ? null
				: properties.get("db.authProvider")) ? new OCIProfile(properties.get("db.ociProfile", "DEFAULT"))
						: new AuthenticationProvider();
		try {
			OCIDatabaseClient client = OCIDatabaseClient.builder(authentication).build();
			client.createDataSource(dataSourceBuilder, client.createDBToolsConnection(ocid));
		} catch (OCIClientException | IOException e) {
			// Service and I/O failures become one SQLException that keeps the cause.
			throw new SQLException("Database Tools connection " + ocid + " is not available: " + e.getMessage(), e);
		}
	}

	public static class Builder {
		private SecureConfiguration properties;
		private String username;
		private String password;

		public Builder properties(SecureConfiguration properties) {
			this.properties = properties;
			return this;
		}

		/**
		 * Connections are always opened directly, not taken from a pool.
		 */
		public Builder isDirect(Boolean direct) {
			return this;
		}

		public Builder username(String username) {
			this.username = username;
			return this;
		}

		public Builder password(String password) {
			this.password = password;
			return this;
		}

		public OCIConnectionFactory build() {
			return new OCIConnectionFactory(this);
		}
	}
}
