/*
 * Wraps a UCP PoolDataSource so subclasses can add their own parts, such as service credentials,
 * while each JDBC call implemented here goes straight to the wrapped pool. Closing closes the
 * wrapped pool and then each extra object given at construction, logging failures rather than
 * throwing them. The copy constructor lets a subclass wrap the same delegate, log and close list
 * as another thunk.
 */
package oracle.dbtools.common.config.db;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import oracle.dbtools.common.wallet.ServiceCredentials;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.ucp.jdbc.PoolDataSource;

/**
 * A pool data source that hands every call to another one, and on close also closes what it was
 * given to close with it.
 */
public abstract class PoolDataSourceThunk implements PoolDataSource {
	private final Log log;
	private final PoolDataSource delegate;
	/**
	 * Objects closed after the delegate; those that are not AutoCloseable are skipped.
	 */
	private final Object[] alsoClose;

	protected PoolDataSourceThunk(PoolDataSourceThunk delegate) {
		// Shares the same array rather than a copy, so both thunks close the same objects.
		this(delegate.log, delegate.delegate, delegate.alsoClose);
	}

	protected PoolDataSourceThunk(Log log, PoolDataSource delegate, Object... alsoClose) {
		this.log = log;
		this.delegate = delegate;
		this.alsoClose = alsoClose;
	}

	public abstract ServiceCredentials credentials();

	/**
	 * Closes the delegate and the others when they can be closed; a failure is logged.
	 */
	public void close() {
		// The delegate closes first; a failure in one close is logged and does not stop the
		// others.
		close(delegate);
		for (Object other : alsoClose) {
			close(other);
		}
	}

	private void close(Object closeable) {
		// Anything not AutoCloseable, including null, is ignored.
		if (closeable instanceof AutoCloseable) {
			try {
				((AutoCloseable) closeable).close();
			} catch (Exception e) {
				log.warning(e);
			}
		}
	}

	@Override
	public Connection getConnection() throws SQLException {
		return delegate.getConnection();
	}

	@Override
	public Connection getConnection(String username, String password) throws SQLException {
		return delegate.getConnection(username, password);
	}

	@Override
	public void setURL(String url) throws SQLException {
		delegate.setURL(url);
	}

	@Override
	public String getURL() {
		return delegate.getURL();
	}

	@Override
	public void setUser(String user) throws SQLException {
		delegate.setUser(user);
	}

	@Override
	public String getUser() {
		return delegate.getUser();
	}

	@Override
	public void setPassword(String password) throws SQLException {
		delegate.setPassword(password);
	}

	@Override
	public void setConnectionProperties(Properties properties) throws SQLException {
		delegate.setConnectionProperties(properties);
	}

	@Override
	public void setConnectionFactoryClassName(String name) throws SQLException {
		delegate.setConnectionFactoryClassName(name);
	}

	@Override
	public void setConnectionPoolName(String name) throws SQLException {
		delegate.setConnectionPoolName(name);
	}

	@Override
	public String getConnectionPoolName() {
		return delegate.getConnectionPoolName();
	}

	@Override
	public PrintWriter getLogWriter() throws SQLException {
		return delegate.getLogWriter();
	}

	@Override
	public void setLogWriter(PrintWriter out) throws SQLException {
		delegate.setLogWriter(out);
	}

	@Override
	public void setLoginTimeout(int seconds) throws SQLException {
		delegate.setLoginTimeout(seconds);
	}

	@Override
	public int getLoginTimeout() throws SQLException {
		return delegate.getLoginTimeout();
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		return delegate.getParentLogger();
	}

	@Override
	public <T> T unwrap(Class<T> type) throws SQLException {
		// Answers with this wrapper when it is of the asked type, so a caller can reach the
		// subclass or the thunk itself; otherwise the pool's own unwrap decides.
		return type.isInstance(this) ? type.cast(this) : delegate.unwrap(type);
	}

	@Override
	public boolean isWrapperFor(Class<?> type) throws SQLException {
		// Agrees with unwrap: true for this wrapper's own types before the delegate is asked.
		return type.isInstance(this) || delegate.isWrapperFor(type);
	}
}
