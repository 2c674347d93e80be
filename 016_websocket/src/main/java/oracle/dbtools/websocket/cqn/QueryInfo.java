package oracle.dbtools.websocket.cqn;

/**
 * A query a client subscribes to. Two equal queries of a schema share one registration with the
 * database, so implementations define equals and hashCode by what the registration depends on.
 */
public interface QueryInfo {

    /** The query's text, as registered with the database */
    String query();

    /** What the client sent to subscribe the query */
    Object getPayload();
}
