package oracle.dbtools.websocket.cqn;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Types;
import java.util.concurrent.Callable;

import oracle.dbtools.plugin.api.logging.Log;

/**
 * The periodic calls a subscriber of a registration makes to the database: pulling the
 * registration's changes, and a health ping that keeps the subscriber known.
 */
public final class BAASEvent {

    /**
     * Parameters: 1 regid, 2 subscriber id, 3 at most that many messages; out 4 status (0 is OK), 5
     * the response <code>{"messages": [...]}</code>.
     */
    private static final String PULL_CQN = " DECLARE \n   status  NUMBER; \n   l_resp  JSON_OBJECT_T; \n BEGIN \n   BAASSYS.DBMS_BAAS.CQN_CLIENT_PULL \n   ( \n     regid          => ? ,  \n     subscriber_id  => ? ,  \n     max_messages   => ? ,  \n     P_RESPONSE     => l_resp, \n     STATUS         => status \n   ); \n   ? := status; \n   ? := l_resp.stringify; \n END; ";

    /**
     * Parameters: 1 regid, 2 subscriber id; out 3 status (0 is OK), 4 the response.
     */
    private static final String PING_CQN = " DECLARE \n   status  NUMBER; \n   l_resp  JSON_OBJECT_T; \n BEGIN \n   BAASSYS.DBMS_BAAS.CQN_CLIENT_PING \n   ( \n     regid          => ? ,  \n     subscriber_id  => ? ,  \n     P_RESPONSE     => l_resp, \n     STATUS         => status \n   ); \n   ? := status; \n   ? := l_resp.stringify; \n END; ";

    private BAASEvent() {
    }

    /**
     * Pulls the changes of the registration and sends them to the subscribed sessions.
     */
    public static class ChangeCapture implements Runnable {

        private final Callable<Connection> connSource;
        private final ScheduledQueryListener listener;
        private final int maxMsgs;
        private final Log log;

        public ChangeCapture(Callable<Connection> connSource, ScheduledQueryListener listener, int maxMsgs, Log log) {
            this.connSource = connSource;
            this.listener = listener;
            this.maxMsgs = maxMsgs;
            this.log = log;
        }

        @Override
        public void run() {
            try {
                // Only a non-empty messages array is broadcast. A response without messages sends
                // nothing.
                JsonArray messages = call(connSource, PULL_CQN, listener, maxMsgs).getJsonArray("messages");
                if (messages != null && !messages.isEmpty()) {
                    listener.getBroadcastService().send(messages);
                }
            } catch (Exception e) {
                // Failures are logged and kept inside run(), since a scheduled executor cancels
                // later runs of a task that throws.
                log.warning("Change capture of registration " + listener.getReg().getRegId() + " failed: " + e);
            }
        }
    }

    /**
     * Tells the database that the subscriber of the registration is alive.
     */
    public static class HealthPing implements Runnable {

        private final Callable<Connection> connSource;
        private final ScheduledQueryListener listener;
        private final Log log;

        public HealthPing(Callable<Connection> connSource, ScheduledQueryListener listener, Log log) {
            this.connSource = connSource;
            this.listener = listener;
            this.log = log;
        }

        @Override
        public void run() {
            try {
                call(connSource, PING_CQN, listener, null);
            } catch (Exception e) {
                log.warning("Health ping of registration " + listener.getReg().getRegId() + " failed: " + e);
            }
        }
    }

    /**
     * @param maxMsgs the third parameter, if any
     * @return the response of the block
     * @throws IllegalStateException when the status is not 0
     */
    private static JsonObject call(Callable<Connection> connSource, String block, ScheduledQueryListener listener,
            Integer maxMsgs) throws Exception {
        // Each call borrows a connection and closes it, so no connection is held between runs.
        try (Connection connection = connSource.call(); CallableStatement stmt = connection.prepareCall(block)) {
            // The out parameters follow the inputs: positions 4 and 5 for the pull, which binds
            // the message limit at 3, and positions 3 and 4 for the ping.
            int out = 3;
            stmt.setInt(1, listener.getReg().getRegId());
            stmt.setString(2, listener.getSubscriberId());
            // A null limit marks the ping, which has no third input.
            if (maxMsgs != null) {
                stmt.setInt(out++, maxMsgs);
            }
            stmt.registerOutParameter(out, Types.NUMERIC);
            stmt.registerOutParameter(out + 1, Types.CHAR);
            stmt.execute();
            // The response is read before the status check so that a failure carries it as its
            // message.
            String body = stmt.getString(out + 1);
            if (stmt.getInt(out) != 0) {
                throw new IllegalStateException(body);
            }
            return Json.createReader(new StringReader(body)).readObject();
        }
    }
}
