package oracle.dbtools.query.filtering;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.objects.JSONObject;
import oracle.dbtools.rest.RESTfulServicesMessages;

/**
 * Turns a JSON filter into a SQL condition. Each property of the filter names a column (in any
 * case) and holds its value, all of which must match: {"deptno":10} is deptno = 10, {"comm":null}
 * is comm IS NULL, {"sal":{"$gt":1000,"$lte":3000}} compares with the operators $eq, $ne, $lt,
 * $lte, $gt and $gte.
 */
@Provides
@ApplicationScoped
public class ClauseBuilder {
    /**
     * Map.of lookups are case-sensitive, and an unknown operator gets null, which becomes an
     * error.
     */
    private static final Map<String, String> OPERATORS = Map.of("$eq", "=", "$ne", "<>", "$lt", "<", "$lte", "<=",
            "$gt", ">", "$gte", ">=");

    /**
     * @param parameter the request parameter or property holding the filter, named in errors
     * @param columns   the names of the columns that may be filtered
     * @param binds     receives the values of the condition's placeholders, in their order
     * @return the condition, a ? for each value; empty for an empty filter
     * @throws BadRequestException for an unknown column or operator, or a value that is not text, a
     *                             number or a boolean
     */
    public String where(String parameter, JSONObject filter, Collection<String> columns, List<Object> binds) {
        List<String> conditions = new ArrayList<>();
        // Conditions and binds follow the filter's order, so the nth ? takes the nth bind. With
        // the columns ["SAL", "COMM"], {"sal":{"$gt":1000,"$lte":3000},"comm":null} gives "SAL" >
        // ? AND "SAL" <= ? AND "COMM" IS NULL, with the binds [1000, 3000].
        for (Map.Entry<String, Object> property : filter.entrySet()) {
            String column = quote(column(parameter, columns, property.getKey()));
            if (property.getValue() == null) {
                conditions.add(column + " IS NULL");
            } else if (property.getValue() instanceof Map<?, ?> comparisons) {
                for (Map.Entry<?, ?> comparison : comparisons.entrySet()) {
                    String operator = OPERATORS.get(comparison.getKey());
                    if (operator == null) {
                        throw bad(parameter, "INVALID_FILTER_OPERATOR", comparison.getKey());
                    }
                    conditions.add(column + " " + operator + " ?");
                    binds.add(scalar(parameter, comparison.getValue()));
                }
            } else {
                conditions.add(column + " = ?");
                binds.add(scalar(parameter, property.getValue()));
            }
        }
        // An empty filter gives "". When an error is thrown, binds may already hold the values of
        // earlier properties.
        return String.join(" AND ", conditions);
    }

    /**
     * @return the identifier quoted for SQL
     */
    public static String quote(String identifier) {
        // Inner quotes are doubled: a"b becomes "a""b". Quoted names are matched with their exact
        // case.
        return '"' + identifier.replace("\"", "\"\"") + '"';
    }

    private static String column(String parameter, Collection<String> columns, String name) {
        for (String column : columns) {
            // The first case-insensitive match wins, and the spelling returned is the
            // collection's, not the request's.
            if (column.equalsIgnoreCase(name)) {
                return column;
            }
        }
        throw bad(parameter, "INVALID_FILTER_COLUMN", name);
    }

    private static Object scalar(String parameter, Object value) {
        // Arrays, nested objects and null are refused here.
        if (value instanceof String || value instanceof BigDecimal || value instanceof Boolean) {
            return value;
        }
        throw bad(parameter, "INVALID_FILTER_VALUE", String.valueOf(value));
    }

    private static BadRequestException bad(String parameter, String key, Object argument) {
        // One reason, naming the parameter that held the filter.
        return new BadRequestException(
                new Reason[] {Reason.reason(parameter, RESTfulServicesMessages.from(key, argument))});
    }
}
