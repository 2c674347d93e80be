/*
 * Sets up and tears down a pull-style change-notification registration in the database for one
 * query, and keeps the repeating jobs that serve it. registerQuery runs one PL/SQL block that
 * returns a registration and a second that subscribes to it. It then wraps both results in a
 * ScheduledQueryListener and starts two repeating tasks: change capture at the configured rate and
 * a health ping every five minutes. The tasks' futures live in a size-capped cache keyed by
 * listener, whose removal listener cancels them, so invalidating or evicting an entry stops its
 * polling. unregisterQuery stops the tasks first, then deregisters the subscriber in the database.
 */
package oracle.dbtools.websocket.cqn;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledFuture;
import java.util.function.Consumer;

import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
class CQNPullRegistration {
	
	private static final TimeDuration PING_INTERVAL = TimeDuration.parse("5m");
    private final Log log;
    private final TimeDuration scheduleRate;
    private final PullNotificationScheduler scheduler;
    /**
     * Holds at most CQN_MAX_REGISTRATIONS entries; once it is full, Guava evicts an entry, and
     * that listener's capture and ping tasks are cancelled.
     */
    private final Cache<ScheduledQueryListener, SubscribedFuture> scheduledTasks;
    private final Integer maxMsgsToPull;

    @Inject
    CQNPullRegistration(PullNotificationScheduler scheduler,
                        @Named(CQNSettings.CQN_PULL_SCHEDULER_RATE) TimeDuration scheduleRate,
                        @Named(CQNSettings.CQN_PULL_MAX_MESSAGES) int maxMsgsToPull,
                        Log log) {
    	this.scheduler = scheduler;
        this.log = log;
        this.scheduleRate = scheduleRate;
        this.maxMsgsToPull = maxMsgsToPull;
    	this.scheduledTasks = CacheBuilder.newBuilder()
    			.maximumSize(CQNSettings.CQN_MAX_REGISTRATIONS)
    			.removalListener((notification) -> {
    				var subFuture = (SubscribedFuture) notification.getValue();
    				// cancel(true) interrupts a run in progress and prevents further runs of both
    				// tasks.
    				subFuture.cancel();
    			})
    			.build();
    }

    public QueryListener registerQuery(Callable<Connection> connSource, QueryInfo query, Consumer<QueryListener> onSocketClose) throws SQLException {
        final ScheduledQueryListener listener;
        // The connection from connSource is closed once registration and subscription finish; the
        // scheduled tasks are handed connSource, not this connection.
        try (Connection connection = connSource.call()) {
            String sqlString = query.query();
            ScheduledQueryListener.CQNPullReg reg = getRegistration(connection, sqlString);
            String subscriberInfo = subscribeQuery(connection, reg);
            
            listener = new ScheduledQueryListener(query, onSocketClose,
            		log, reg, subscriberInfo);
            log.info("registration done: " + reg.getRegId());
            
        } catch (Exception e) {
            throw new SQLException(e);
        }
        
        // make scheduled tasks AFTER registering the query
        scheduleTasks(connSource, listener);
        return listener;
    }

    public void unregisterQuery(Callable<Connection> connSource, QueryListener listener) throws SQLException {
        var pListener = (ScheduledQueryListener) listener;
        // Invalidation runs the cache's removal listener, so polling and pings are cancelled
        // before the database registration goes away.
        scheduledTasks.invalidate(pListener);
        
        ScheduledQueryListener.CQNPullReg reg = pListener.getReg();
        String subscriberId = pListener.getSubscriberId();
        try (Connection connection = connSource.call()) {
            CallableStatement stmt = connection.prepareCall(UNSUBSCRIBE_CQN);
            // Binds in UNSUBSCRIBE_CQN order: registration id, then the subscriber info kept from
            // subscribeQuery, then status and JSON response as out parameters; a nonzero status
            // turns the response text into the exception message.
            stmt.setInt(1, reg.getRegId());
            stmt.setString(2, subscriberId);
            stmt.registerOutParameter(3, Types.NUMERIC);
            stmt.registerOutParameter(4, Types.CHAR);
            stmt.execute();
            
            int status = stmt.getInt(3);
            if (status != 0) {
                throw new SQLException(stmt.getString(4));
            }
        } catch (final Exception e) {
            throw new SQLException(e);
        }
        log.info("deregistration done: " + reg.getRegId());
    }

    private void scheduleTasks(Callable<Connection> connSource, ScheduledQueryListener listener) {
    	// Both tasks fire at once and then repeat; with the default 2s rate, capture runs every 2
    	// seconds while the ping runs every 5 minutes.
    	ScheduledFuture captureFuture = scheduler.schedule(new BAASEvent.ChangeCapture(connSource, listener, maxMsgsToPull, log), scheduleRate);
    	ScheduledFuture pingFuture = scheduler.schedule(new BAASEvent.HealthPing(connSource, listener, log), PING_INTERVAL);
    	scheduledTasks.put(listener, new SubscribedFuture(captureFuture, pingFuture));
    }

    private static ScheduledQueryListener.CQNPullReg getRegistration(Connection conn, String sqlString) throws SQLException {
       // REGISTER_CQN takes the query text and returns a status and a JSON string; only status 200
       // counts as success, and the JSON is parsed together with the connection's current schema.
       try (var stmt = conn.prepareCall(REGISTER_CQN)) {
            stmt.setString(1, sqlString);
            stmt.registerOutParameter(2, Types.NUMERIC);
            stmt.registerOutParameter(3, Types.CHAR);
            stmt.execute();

            int status = stmt.getInt(2);
            String body = stmt.getString(3);
            if (status != 200) {
                throw new SQLException(body);
            }
            return ScheduledQueryListener.CQNPullReg.parse(conn.getSchema(), body);
        }
    }

    private static String subscribeQuery(Connection conn, ScheduledQueryListener.CQNPullReg reg) throws SQLException {
        // Unlike registration, subscription signals success with status 0; the returned JSON text
        // becomes the subscriber info that deregistration later needs.
        try (var stmt = conn.prepareCall(SUBSCRIBE_CQN)) {
            stmt.setInt(1, reg.getRegId());
            stmt.registerOutParameter(2, Types.NUMERIC);
            stmt.registerOutParameter(3, Types.CHAR);
            stmt.execute();

            int status = stmt.getInt(2);
            String body = stmt.getString(3);
            if (status != 0) {
                throw new SQLException(body);
            }

            return body;
        }
    }
    
    /**
     * Looks up the project the connected user owns, then asks for a registration for the custom
     * query; PL/SQL SELECT INTO raises an error unless exactly one OWNER project row comes back.
     */
    private static final String REGISTER_CQN = " DECLARE \n   status  NUMBER; \n   l_resp  JSON_OBJECT_T; \n   l_project  VARCHAR2(100); \n BEGIN \n    SELECT project_id into l_project FROM \ntable(BAASSYS.DBMS_BAAS.list_projects) where role = 'OWNER';\n   BAASSYS.DBMS_BAAS.GET_CQN_REGISTRATION \n   ( \n     PROJECT_ID => l_project,\n     CUSTOM         => ? ,  \n     P_RESPONSE     => l_resp, \n     STATUS         => status \n   ); \n   ? := status; \n   ? := l_resp.stringify; \n END; ";

    private static final String SUBSCRIBE_CQN = " DECLARE \n   status  NUMBER; \n   l_resp  JSON_OBJECT_T; \n BEGIN \n   BAASSYS.DBMS_BAAS.CQN_CLIENT_REGISTER \n   ( \n     regid          => ? ,  \n     P_RESPONSE     => l_resp, \n     STATUS         => status \n   ); \n   ? := status; \n   ? := l_resp.stringify; \n END; ";

    private static final String UNSUBSCRIBE_CQN = " DECLARE \n   status  NUMBER; \n   l_resp  JSON_OBJECT_T; \n BEGIN \n   BAASSYS.DBMS_BAAS.CQN_CLIENT_DEREGISTER \n   ( \n     ? , ? , \n     l_resp, \n     status \n   ); \n   ? := status; \n   ? := l_resp.stringify; \n END; ";

    /**
     * Pairs one listener's two repeating futures, so a single cache removal stops both.
     */
    private static class SubscribedFuture {
    	
    	private final ScheduledFuture changeCaptureTask;
    	private final ScheduledFuture healthPingTask;
    	
    	SubscribedFuture(ScheduledFuture changeCaptureTask, ScheduledFuture healthPingTask) {
    		this.changeCaptureTask = changeCaptureTask;
    		this.healthPingTask = healthPingTask;
    	}
    	
    	void cancel() {
    		this.changeCaptureTask.cancel(true);
    		this.healthPingTask.cancel(true);
    	}
    }
}
