package oracle.dbtools.websocket.cqn;

import jakarta.json.Json;
import jakarta.json.JsonArray;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.websocket.Session;

import oracle.dbtools.plugin.api.logging.Log;

/**
 * The sessions subscribed to one query. Changes are sent to each session under each queryId its
 * "subscriptions" user property (queryId to query) holds for the query:
 * <code>{"queryId": N, "changes": [...]}</code>.
 */
public class BroadcastService {

    private final QueryInfo query;
    private final Log log;
    /**
     * A concurrent set, so sessions can join or leave from other threads while send walks the set.
     * Iteration is weakly consistent: a session added during a send may or may not get that batch.
     */
    private final Set<Session> sessions = ConcurrentHashMap.newKeySet();

    public BroadcastService(QueryInfo query, Log log) {
        this.query = query;
        this.log = log;
    }

    public void registerClient(Session session) {
        sessions.add(session);
    }

    public void removeClient(Session session) {
        sessions.remove(session);
    }

    public boolean IsEmpty() {
        return sessions.isEmpty();
    }

    /**
     * Sends the changes to every open session; a session that cannot be written to is skipped.
     */
    public void send(JsonArray changes) {
        for (Session session : sessions) {
            try {
                @SuppressWarnings("unchecked")
                Map<Integer, QueryInfo> subscriptions = (Map<Integer, QueryInfo>) session.getUserProperties()
                        .get("subscriptions");
                // The loop runs over a copy of the entries, not the live map. A session holding
                // the same query under two queryIds gets the changes twice, once under each id.
                for (Map.Entry<Integer, QueryInfo> subscription : List.copyOf(subscriptions.entrySet())) {
                    if (query.equals(subscription.getValue()) && session.isOpen()) {
                        String message = Json.createObjectBuilder().add("queryId", subscription.getKey())
                                .add("changes", changes).build().toString();
                        // one message at a time on a session
                        synchronized (session) {
                            session.getBasicRemote().sendText(message);
                        }
                    }
                }
            } catch (Exception e) {
                log.warning("Failed to send changes to session " + session.getId() + ": " + e);
            }
        }
    }
}
