package oracle.dbtools.rest.resource.generator.vectors;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.plugin.api.json.objects.JSONObject;
import oracle.dbtools.query.filtering.ClauseBuilder;
import oracle.dbtools.rest.vectors.VectorSearchMessages;

/**
 * A vector search, read from the JSON body of its request: {"vector":[0.1,0.2,...]} and, if
 * wanted, "column" (the vector column to search, needed when the object has several), "metric"
 * (COSINE, the default, DOT, EUCLIDEAN, EUCLIDEAN_SQUARED, MANHATTAN or HAMMING), "limit" (the
 * rows, 10 by default) and "filter" (the rows searched, as the q parameter filters a collection).
 */
public final class VectorSearchParameters {
    /**
     * Order matters: the first entry is the default metric, and the error message lists the
     * metrics in this order.
     */
    private static final List<String> METRICS = List.of("COSINE", "DOT", "EUCLIDEAN", "EUCLIDEAN_SQUARED",
            "MANHATTAN", "HAMMING");
    private static final long DEFAULT_LIMIT = 10;

    private final ClauseBuilder clauses;
    private final List<BigDecimal> vector;
    private final String column;
    private final String metric;
    private final long limit;
    private final JSONObject filter;

    private VectorSearchParameters(Builder builder) {
        this.clauses = builder.clauses;
        this.vector = builder.vector;
        this.column = builder.column;
        this.metric = builder.metric;
        this.limit = builder.limit;
        this.filter = builder.filter;
    }

    public static Builder builder(ClauseBuilder clauseBuilder) {
        return new Builder(clauseBuilder);
    }

    /** The vector searched for */
    public List<BigDecimal> vector() {
        return vector;
    }

    /** The vector column named, or null */
    public String column() {
        return column;
    }

    /** The distance metric, one of the keywords of VECTOR_DISTANCE */
    public String metric() {
        return metric;
    }

    /** The most rows to answer */
    public long limit() {
        return limit;
    }

    /**
     * @return the condition of the filter on the columns, a ? for each value added to the binds;
     *         empty without a filter
     */
    public String where(Collection<String> columns, List<Object> binds) {
        // Without a filter the condition is empty and binds is left untouched, so callers must
        // allow for an empty condition.
        return filter == null ? "" : clauses.where("filter", filter, columns, binds);
    }

    /**
     * @return a 400 error for the property, with the message of the key
     */
    public static BadRequestException bad(String property, String key, Object... arguments) {
        return new BadRequestException(new Reason[] {Reason.reason(property, VectorSearchMessages.from(key, arguments))});
    }

    public static final class Builder {
        private final ClauseBuilder clauses;
        private List<BigDecimal> vector;
        private String column;
        /**
         * The default is the first of METRICS, COSINE.
         */
        private String metric = METRICS.get(0);
        private long limit = DEFAULT_LIMIT;
        private JSONObject filter;

        private Builder(ClauseBuilder clauses) {
            this.clauses = clauses;
        }

        /**
         * @throws BadRequestException when a property is missing or of the wrong type, or the metric
         *                             is unknown
         */
        public Builder from(JSONObject json) {
            // A missing, non-array or empty vector is a 400. containsKey tells a missing property
            // from one that is present but wrong, so {"vector":null} is reported as the wrong data
            // type.
            if (!(json.get("vector") instanceof List<?> values) || values.isEmpty()) {
                throw bad("vector", json.containsKey("vector") ? "INVALID_PARAMETER_DATA_TYPE" : "MISSING_VECTOR_PROPERTY",
                        "vector", "an array of numbers");
            }
            vector = new ArrayList<>();
            for (Object value : values) {
                // Every element must be a BigDecimal. A single string or null element fails the
                // whole vector.
                if (!(value instanceof BigDecimal number)) {
                    throw bad("vector", "INVALID_PARAMETER_DATA_TYPE", "vector", "an array of numbers");
                }
                vector.add(number);
            }
            Object value = json.get("column");
            // An absent or null column is allowed and leaves column null; any other non-string is
            // rejected.
            if (value != null && !(value instanceof String)) {
                throw bad("column", "INVALID_PARAMETER_DATA_TYPE", "column", "text");
            }
            column = (String) value;
            value = json.get("metric");
            if (value != null) {
                // Locale.ROOT keeps the case mapping independent of the server's locale, so
                // "cosine" matches COSINE. The value is converted before the type check so the
                // message can echo it; a number such as 5 becomes "5" and is still rejected as not
                // a string.
                metric = value.toString().toUpperCase(Locale.ROOT);
                if (!(value instanceof String) || !METRICS.contains(metric)) {
                    throw bad("metric", "INVALID_DISTANCE_METRIC_VALUE", value, String.join(", ", METRICS));
                }
            }
            value = json.get("limit");
            if (value != null) {
                // Limit must be a whole number above 0. 5 and 5.0 pass, since stripping zeros
                // leaves scale 0, and 1E+1 passes as 10. 5.5, 0 and -1 fail.
                if (!(value instanceof BigDecimal number) || number.signum() <= 0 || number.stripTrailingZeros().scale() > 0) {
                    throw bad("limit", "INVALID_PARAMETER_DATA_TYPE", "limit", "a whole number above 0");
                }
                // A whole number beyond the range of long makes longValueExact throw
                // ArithmeticException rather than the 400 above.
                limit = number.longValueExact();
            }
            value = json.get("filter");
            // An absent or null filter leaves filter null, which where() turns into an empty
            // condition.
            if (value != null && !(value instanceof JSONObject)) {
                throw bad("filter", "INVALID_PARAMETER_DATA_TYPE", "filter", "an object");
            }
            filter = (JSONObject) value;
            return this;
        }

        public VectorSearchParameters build() {
            return new VectorSearchParameters(this);
        }
    }
}
