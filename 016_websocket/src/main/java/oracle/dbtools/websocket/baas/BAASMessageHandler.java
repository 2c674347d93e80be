/*
 * Handles one WebSocket session's text messages, each a JSON object whose "status" selects
 * subscribe (1) or unsubscribe (anything else) for a client-chosen "queryId". Subscribing builds a
 * query for the session's schema, gets the shared listener for it from QueryRegistrations and adds
 * the session to that listener's broadcast service. The queryId-to-query map records what this
 * session holds. Unsubscribing and closing both go through removeQueryListener, which detaches the
 * session. Every request gets a JSON reply, sent under a lock on the session.
 */
package oracle.dbtools.websocket.baas;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.websocket.CloseReason;
import javax.websocket.Session;

import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.websocket.cqn.BroadcastService;
import oracle.dbtools.websocket.cqn.QueryInfo;
import oracle.dbtools.websocket.cqn.QueryListener;
import oracle.dbtools.websocket.cqn.QueryRegistrations;
import oracle.dbtools.websocket.handlers.MessageHandlerBase;

public class BAASMessageHandler extends MessageHandlerBase<String> {

    private final Log log;
    private final QueryRegistrations registers;
    /**
     * Holds a queryId only after the broadcast registration succeeded, and drops it only after
     * detaching succeeded.
     */
    private final HashMap<Integer, QueryInfo> subscriptions;

    public BAASMessageHandler(final Session session, final QueryRegistrations registrations, final Log log) {
        super(session);
        this.registers = registrations;
        this.log = log;
        this.subscriptions = new HashMap<>();
        // Puts this same map object on the session, so anything reading the property sees later
        // changes.
        session.getUserProperties().put("subscriptions", subscriptions);
    }

    @Override
    public void onClose(CloseReason closeReason) {
        log.info("handler close: " + closeReason.toString());
        // An explicit iterator lets entries be removed during the walk; a subscription whose
        // detach fails stays in the map.
        Iterator<Map.Entry<Integer, QueryInfo>> iterator = subscriptions.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            var query = entry.getValue();
            if (removeQueryListener(query)) {
                iterator.remove();
            }
        }
    }

    @Override
    public void onError(Throwable throwable) {
        log.info("handler error:: " + throwable.getMessage());
    }

    @Override
    public void onMessage(String message) {
        var reader = Json.createReader(new StringReader(message));
        JsonObject queryObj = reader.readObject();

        // A missing "status" makes getInt throw NullPointerException out of this method; any value
        // other than 1, such as 0, means unsubscribe.
        if (queryObj.getInt("status") == 1) {
            doSubscribe(queryObj);
        } else {
            doUnsubscribe(queryObj);
        }
    }

    private void respondBack(String message) {
        // one message at a time on a session, as the broadcast service sends
        synchronized (session) {
            try {
                session.getBasicRemote().sendText(message);
            } catch (IOException e) {
                log.severe("Failed to respond: " + e.getMessage());
            }
        }
    }

    private void doSubscribe(JsonObject queryObject) {
        final int queryId;
        String response;
        try {
            // Jakarta JSON getInt throws NullPointerException when the key is absent, which is how
            // a missing queryId is detected.
            queryId = queryObject.getInt("queryId");
        } catch (NullPointerException e) {
            response = """
            {"error": "Missing QueryId"}""";
            respondBack(response);
            return;
        }

        // The duplicate check runs before any registry work, so sending id 7 twice gets an error
        // reply and leaves the first subscription untouched.
        if (subscriptions.containsKey(queryId)) {
            response = """
                    {"error": "Query already subscribed", "queryId": %d}""".formatted(queryId);
            respondBack(response);
            return;
        }

        try (Connection conn = registers.getConnection()) {
            var query = new BAASQuery.Builder().setSchema(registers.getSchema()).setPayload(queryObject).build();
            // Returns the listener already active for an equal query, revives one waiting for
            // eviction, or registers a new one; ExecutionException wraps a failure of that load.
            var listener = this.registers.get(query);
            var service = listener.getBroadcastService();
            service.registerClient(session);
            // Recorded only after registerClient, so a failure above leaves nothing in
            // subscriptions.
            subscriptions.put(queryId, query);

            // For queryId 7 this gives {"success": 1, "queryId": 7}; closing the text block on the
            // same line keeps a trailing newline out of the message.
            response = """
                    {"success": 1, "queryId": %d}""".formatted(queryId);
        } catch (SQLException | ExecutionException e) {
            response = """
                    {"error": "Failed to subscribe to Query", "queryId": %d}""".formatted(queryId);
            log.info("subscribe exception:: " + queryId);
            log.info(e);
        }
        respondBack(response);
    }

    private void doUnsubscribe(JsonObject queryObject) {
        final int queryId;
        final QueryInfo query;
        final String response;

        try {
            // A missing key and an unknown id share one error path: getInt throws for the first,
            // and the second is turned into the same exception by hand.
            queryId = queryObject.getInt("queryId");
            query = subscriptions.get(queryId);
            if (query == null) {
                throw new NullPointerException("Query: %d Not Found".formatted(queryId));
            }
        } catch (NullPointerException e) {
            log.fine(e.getMessage());
            response = """
            {"error": "query not found"}""";
            respondBack(response);
            return;
        }

        // The entry is removed only when detaching worked, so a failed unsubscribe can be retried
        // with the same id.
        if (removeQueryListener(query)) {
            subscriptions.remove(queryId);
            response = """
                {"success": 1, "queryId": %d}""".formatted(queryId);
        } else {
            response = """
                {"error": "Failed to unsubscribe from Query", "queryId": %d}""".formatted(queryId);
        }
        respondBack(response);
    }

    private boolean removeQueryListener(QueryInfo query) {
        // The payload is the client's JSON object, so this id matches the subscriptions key; here
        // it is used only for logging.
        int queryId = ((JsonObject) query.getPayload()).getInt("queryId");
        try {
            QueryListener listener = this.registers.get(query);
            BroadcastService service = listener.getBroadcastService();
            // The session leaves the broadcast service before onSocketClose runs, so the listener
            // learns of the close only after this session stops receiving broadcasts.
            service.removeClient(session);
            listener.onSocketClose();
            return true;
        } catch (ExecutionException e) {
            log.info("unsubscribe exception:: " + queryId);
            log.info(e);
        }
        return false;
    }

}
