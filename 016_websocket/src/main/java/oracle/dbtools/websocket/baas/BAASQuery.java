package oracle.dbtools.websocket.baas;

import jakarta.json.JsonObject;

import java.util.Objects;

import oracle.dbtools.websocket.cqn.QueryInfo;

/**
 * A query a client subscribed to: the message it sent, whose "query" holds the query's text. Two
 * are equal when their schema and query text are, whatever their queryId, so that the sessions
 * subscribing an equal query share its registration.
 */
final class BAASQuery implements QueryInfo {

    private final String schema;
    private final JsonObject payload;

    private BAASQuery(String schema, JsonObject payload) {
        this.schema = schema;
        this.payload = payload;
    }

    @Override
    public String query() {
        // null when the payload has no string "query". Two such queries in one schema are equal.
        return payload.getString("query", null);
    }

    @Override
    public Object getPayload() {
        return payload;
    }

    @Override
    public boolean equals(Object other) {
        // queryId and the other payload fields are ignored, so subscriptions of the same text in
        // the same schema compare equal.
        return other instanceof BAASQuery query && Objects.equals(schema, query.schema)
                && Objects.equals(query(), query.query());
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, keeping the two consistent as map keys.
        return Objects.hash(schema, query());
    }

    static class Builder {

        private String schema;
        private JsonObject payload;

        Builder setSchema(String schema) {
            this.schema = schema;
            return this;
        }

        Builder setPayload(JsonObject payload) {
            this.payload = payload;
            return this;
        }

        BAASQuery build() {
            return new BAASQuery(schema, payload);
        }
    }
}
