package oracle.dbtools.websocket.cqn;

/**
 * The registration of a query with the database, shared by the sessions subscribed to it.
 */
public interface QueryListener {

    /** The sessions subscribed to the query, to whom its changes are sent */
    BroadcastService getBroadcastService();

    /** Told when a session has left the query; the registration ends once none is left */
    void onSocketClose();
}
