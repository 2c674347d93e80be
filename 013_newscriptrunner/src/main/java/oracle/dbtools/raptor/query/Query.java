package oracle.dbtools.raptor.query;

/**
 * A named query's SQL text.
 */
public class Query {
    private final String sql;

    public Query(String sql) {
        // The SQL text is kept as given.
        this.sql = sql;
    }

    public String getSql() {
        return sql;
    }
}
