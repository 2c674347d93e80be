/*
 * Bundles a pool data source, handled through PoolDataSourceThunk, with its pool configuration,
 * service credentials, connection descriptor, optional OCI connection factory and underlying UCP
 * pool. Each of these is exposed through a ConfiguredPoolDataSource accessor. Validity is read
 * from the pool's life-cycle state at the moment of the call. getConnectionByAlias borrows a
 * pooled connection and finds the REST-enabled schema that matches the alias. It then opens a
 * proxy session as that schema and returns a dynamic proxy whose close ends that session before
 * the close reaches the pooled connection.
 */
package oracle.dbtools.common.config.db;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;
import java.util.Properties;

import oracle.dbtools.common.pools.ConnectionDescriptor;
import oracle.dbtools.common.wallet.ServiceCredentials;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.jdbc.OracleConnection;
import oracle.ucp.UniversalConnectionPool;
import oracle.ucp.UniversalConnectionPoolLifeCycleState;
import oracle.ucp.jdbc.PoolDataSource;

public class ConfiguredPoolDataSourceImpl extends PoolDataSourceThunk implements ConfiguredPoolDataSource {
	/** The schema enabled for REST whose name, in any case, is the bind */
	public static final String ENABLED_SCHEMA = "select parsing_schema from ords_metadata.dba_ords_schemas"
			+ " where parsing_schema = upper(?) and status = 'ENABLED'";

    private final DatabasePoolConfiguration conf;
	
	private final ServiceCredentials credentials;
	private final OCIConnectionFactory ociConnectionFactory;
    private final ConnectionDescriptor descriptor;

    /**
     * transient keeps the pool out of Java serialization of this object.
     */
    private final transient UniversalConnectionPool ucp;
 
    /**
     * Shares every reference of the other instance instead of copying it, so both see the same
     * pool, configuration and credentials.
     */
    protected ConfiguredPoolDataSourceImpl(final ConfiguredPoolDataSourceImpl delegate) {
    	super(delegate);   	
    	this.credentials = delegate.credentials;
        this.descriptor = delegate.descriptor;
        this.conf =  delegate.conf;
        this.ociConnectionFactory =  delegate.ociConnectionFactory;
        this.ucp = delegate.ucp;
    }

	ConfiguredPoolDataSourceImpl(Log log, DatabasePoolConfiguration conf, ServiceCredentials credentials, OCIConnectionFactory ociConnectionFactory, ConnectionDescriptor descriptor, PoolDataSource delegate, UniversalConnectionPool ucp, Object ...alsoClose) {
		super(log,delegate,alsoClose); 
		this.credentials = credentials; 
		this.descriptor = descriptor; 
		this.conf = conf;
		this.ociConnectionFactory = ociConnectionFactory;
		this.ucp = ucp;
	}
	
    @Override
    public DatabasePoolConfiguration conf(){
		return conf;
	}
    
    @Override
	public ServiceCredentials credentials() {
		return credentials;
	}
	
	@Override
	public ConnectionDescriptor descriptor(){
		return descriptor;
	}
	
	@Override
	public Optional<OCIConnectionFactory> ociConnectionFactory(){
		// The constructor accepts a null factory, which shows up here as an empty Optional.
		return Optional.ofNullable(ociConnectionFactory);
	}

	@Override
	public boolean isValid() {
		UniversalConnectionPoolLifeCycleState lifeCycleState = ucp.getLifeCycleState();
		// Any other life-cycle state counts as not valid.
		return UniversalConnectionPoolLifeCycleState.LIFE_CYCLE_RUNNING.equals(lifeCycleState)||
		   UniversalConnectionPoolLifeCycleState.LIFE_CYCLE_STARTING.equals(lifeCycleState);
	}
	
	/**
	 * A connection of the pool acting as the schema enabled for REST whose alias it is, through a
	 * proxy session of the pool's user; closing it ends the proxy session and gives it back.
	 * 
	 * @return null when no enabled schema has the alias; with the metadata source CLOUD, whose specs
	 *         serve the schema of the pool's user, the pool's own connection
	 */
	@Override
	public Connection getConnectionByAlias(String alias) throws SQLException {
		// With CLOUD the alias is not checked and no proxy session is opened.
		if ("CLOUD".equals(conf.get("metadataSource"))) {
			return getConnection();
		}
		Connection pooled = getConnection();
		try {
			String schema;
			// The query runs on the borrowed connection, and its statement and result set are
			// closed before any proxy session opens.
			try (PreparedStatement statement = pooled.prepareStatement(ENABLED_SCHEMA)) {
				statement.setString(1, alias);
				try (ResultSet rs = statement.executeQuery()) {
					// Only the first row is read; because the query uses upper(?), the aliases
					// "hr" and "HR" both match the schema HR.
					schema = rs.next() ? rs.getString(1) : null;
				}
			}
			if (schema == null) {
				// Gives the borrowed connection back when no enabled schema matches the alias.
				pooled.close();
				return null;
			}
			OracleConnection oracle = pooled.unwrap(OracleConnection.class);
			Properties client = new Properties();
			client.setProperty(OracleConnection.PROXY_USER_NAME, schema);
			// The proxy session runs as the found schema and is opened through the pool user's own
			// session.
			oracle.openProxySession(OracleConnection.PROXYTYPE_USER_NAME, client);
			return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {OracleConnection.class},
					(proxy, method, args) -> {
						// Only the no-argument close ends the proxy session, and only while the
						// pooled connection is still open. The session ends before the close is
						// forwarded, so the connection goes back to the pool as the pool's user.
						if (method.getName().equals("close") && args == null && !pooled.isClosed()) {
							oracle.close(OracleConnection.PROXY_SESSION);
						}
						try {
							return method.invoke(pooled, args);
						} catch (InvocationTargetException e) {
							// Unwraps reflection's wrapper so callers get the original exception,
							// such as a SQLException.
							throw e.getCause();
						}
					});
		} catch (SQLException | RuntimeException e) {
			// A failure after borrowing returns the connection to the pool before the error is
			// rethrown.
			pooled.close();
			throw e;
		}
	}

	@Override
	public String toString() {
		return conf.toString();
	}

	@Override
	public UniversalConnectionPool universalConnectionPool() {
		return ucp;
	}

}
