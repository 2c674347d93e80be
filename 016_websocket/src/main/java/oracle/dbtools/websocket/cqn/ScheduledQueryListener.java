package oracle.dbtools.websocket.cqn;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.StringReader;
import java.util.function.Consumer;

import oracle.dbtools.plugin.api.logging.Log;

/**
 * A query registered with the database and polled for its changes by this program, as one
 * subscriber of the registration.
 */
public class ScheduledQueryListener implements QueryListener {

    private final Consumer<QueryListener> onSocketClose;
    private final CQNPullReg reg;
    private final String subscriberId;
    private final BroadcastService service;

    /**
     * @param subscriberInfo the database's answer to the subscription, holding the subscriberId
     */
    public ScheduledQueryListener(QueryInfo query, Consumer<QueryListener> onSocketClose, Log log, CQNPullReg reg,
            String subscriberInfo) {
        this.onSocketClose = onSocketClose;
        this.reg = reg;
        // Read once here. A subscriberInfo that is not a JSON object, or has no string
        // subscriberId, makes the constructor throw, so no listener exists without an id.
        this.subscriberId = Json.createReader(new StringReader(subscriberInfo)).readObject().getString("subscriberId");
        // Each listener has its own BroadcastService, bound to the query it was created for.
        this.service = new BroadcastService(query, log);
    }

    @Override
    public BroadcastService getBroadcastService() {
        return service;
    }

    @Override
    public void onSocketClose() {
        // Passes itself to the callback given at creation, which decides what follows.
        onSocketClose.accept(this);
    }

    public CQNPullReg getReg() {
        return reg;
    }

    public String getSubscriberId() {
        return subscriberId;
    }

    /**
     * The database's registration of a query: <code>{"regid": N}</code>.
     */
    public static class CQNPullReg {

        private final int regId;

        /**
         * Private: instances come only from parse.
         */
        private CQNPullReg(int regId) {
            this.regId = regId;
        }

        /**
         * @param schema the schema the query was registered in
         * @param jsonBody the database's answer to the registration
         */
        public static CQNPullReg parse(String schema, String jsonBody) {
            JsonObject body = Json.createReader(new StringReader(jsonBody)).readObject();
            // Checked first, so a missing regid fails with the schema and the whole answer in the
            // message, not with getInt's own exception.
            if (!body.containsKey("regid")) {
                throw new IllegalArgumentException("No registration in " + schema + ": " + jsonBody);
            }
            return new CQNPullReg(body.getInt("regid"));
        }

        public int getRegId() {
            return regId;
        }
    }
}
