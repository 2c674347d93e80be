/*
 * Keeps the shared change-notification listeners for one schema, keyed by query, so sessions
 * subscribing to equal queries share one database registration. A listener sits in activeQueries
 * while in use. When its last client leaves, the socket-close callback invalidates it, and
 * ActiveRemoval moves it to waitingQueries, where it stays up to five minutes and can be revived
 * by get. When a waiting entry is removed, WaitingRemoval deregisters it in the database unless
 * clients have returned or it was only replaced, then reports through emptyCallback. One lock
 * serialises get, invalidate, cleanUp and isEmpty.
 */
package oracle.dbtools.websocket.cqn;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalCause;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Duration;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import oracle.dbtools.plugin.api.jdbc.JDBCDataSource;
import oracle.dbtools.plugin.api.logging.Log;

// Bundle of active listeners for a single schema
public class QueryRegistrations {

	/**
	 * Set only while cleanUp runs, so that WaitingRemoval deregisters even listeners that still
	 * have clients.
	 */
	private boolean forceClean = false;
	private final String schema;
	private final JDBCDataSource dataSource;
	private final Log log;
	private final Lock lock;
	private final CQNPullRegistration registrar;
	private final Consumer<String> emptyCallback;
	private final ScheduledExecutorService scheduler;

	// listeners currently in use
	private final Cache<QueryInfo, QueryListener> activeQueries;
	// listeners kept alive for 5 minutes before eviction
	private final Cache<QueryInfo, QueryListener> waitingQueries;

	QueryRegistrations(String schema, JDBCDataSource dataSource,
			Log log, CQNPullRegistration registrar,
			Consumer<String> emptyCallback) {
		this.log = log;
		this.lock = new ReentrantLock();
		this.registrar = registrar;
		this.schema = schema;
		this.dataSource = dataSource;
		this.emptyCallback = emptyCallback;

		this.activeQueries = CacheBuilder.newBuilder().initialCapacity(6).removalListener(new ActiveRemoval()).build();
		this.waitingQueries = CacheBuilder.newBuilder()
				.initialCapacity(6)
				.expireAfterWrite(Duration.ofMinutes(5))
				.removalListener(new WaitingRemoval())
				.build();
		// Each instance owns a single timer thread that ends once it has been idle for a while.
		ScheduledThreadPoolExecutor timer = new ScheduledThreadPoolExecutor(1);
		timer.setKeepAliveTime(1, TimeUnit.MINUTES);
		timer.allowCoreThreadTimeOut(true);
		this.scheduler = timer;
	}

	public String getSchema() {
		return this.schema;
	}

	public Connection getConnection() {
		try {
			return this.dataSource.getConnectionByAlias(getSchema());
		} catch (SQLException e) {
			log.severe("Cannot get new connection for schema alias: " + getSchema());
			throw new RuntimeException(e);
		}
	}

	public QueryListener get(QueryInfo query) throws ExecutionException {
		this.lock.lock();
		try {
			// Guava runs this loader only when the query is not active; a revived waiting listener
			// is left in waitingQueries, so its later expiry reaches WaitingRemoval, which skips
			// deregistering while clients remain.
			return this.activeQueries.get(query, () -> {
				QueryListener listener = this.waitingQueries.getIfPresent(query);
				if (listener != null) {
					return listener;
				}
				// This consumer checks the listener's broadcast service and invalidates the query
				// only when no clients remain.
				QueryListener newListener = this.registrar.registerQuery(this::getConnection, query, (qListener) -> {
					BroadcastService service = qListener.getBroadcastService();
					if (!service.IsEmpty()) {
						// if there are subscribers
						// do not start unregister
						return;
					}
					// initiate unsubscribe / unregister from DB
					invalidate(query);
				});
				return newListener;
			});
		} finally {
			this.lock.unlock();
		}
	}

	public void invalidate(QueryInfo query) {
		this.lock.lock();
		try {
			this.activeQueries.invalidate(query);
		} finally {
			this.lock.unlock();
		}
	}

	/**
	 * Empties active first, so each listener passes through waiting, then empties waiting while
	 * forceClean is set, which deregisters every one of them.
	 */
	public void cleanUp() {
		this.lock.lock();
		forceClean = true;
		try {
			activeQueries.invalidateAll();
			waitingQueries.invalidateAll();
		} catch (final Exception e) {
			log.warning(this.schema + " :: CQN CleanUp Error!");
			log.warning(e);
		} finally {
			forceClean = false;
			this.lock.unlock();
		}
	}

	public boolean isEmpty() {
		this.lock.lock();
		try {
			return (this.waitingQueries.size() == 0 && this.activeQueries.size() == 0);
		} finally {
			this.lock.unlock();
		}
	}

	private class ActiveRemoval implements RemovalListener<QueryInfo, QueryListener> {

		@Override
		public void onRemoval(RemovalNotification<QueryInfo, QueryListener> notification) {
			log.info("active query: " + notification.getCause().toString());
			final QueryInfo query = notification.getKey();
			final QueryListener listener = notification.getValue();
			// Putting a query that is already waiting replaces it, and WaitingRemoval ignores
			// REPLACED outside cleanUp; the timer invalidates after 5 minutes, alongside the
			// cache's own expiry after write.
			QueryRegistrations.this.waitingQueries.put(query, listener);
			QueryRegistrations.this.scheduler.schedule(() -> {
				QueryRegistrations.this.waitingQueries.invalidate(query);
			}, 5, TimeUnit.MINUTES);
		}
	}

	private class WaitingRemoval implements RemovalListener<QueryInfo, QueryListener> {

		@Override
		public void onRemoval(RemovalNotification<QueryInfo, QueryListener> notification) {
			log.info("waiting query: " + notification.getCause().toString());
			final QueryListener listener = notification.getValue();
			BroadcastService service = listener.getBroadcastService();

			// Example: a waiting entry expires while two sessions are attached, so nothing
			// happens; the same expiry with no sessions, or any removal during cleanUp,
			// deregisters and calls emptyCallback.
			if ((!service.IsEmpty() || notification.getCause().equals(RemovalCause.REPLACED)) && !forceClean) {
				// do not unregister if it has subscribers
				return;
			}
			try {
				QueryRegistrations.this.registrar.unregisterQuery(
						QueryRegistrations.this::getConnection, listener);
				emptyCallback.accept(schema);
			} catch (SQLException e) {
				log.warning("Failed to unregisterQuery\n" + e);
			}
		}

	}
}
