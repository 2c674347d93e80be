/*
 * Generates the SQL text and bind list for each operation on a table or view. statement() returns
 * the metadata built again with them. Each operation builds its clauses from the metadata's
 * columns, key columns, key values, filter or body. It appends binds in the same order as the ?
 * placeholders appear in the text. Body values pass through values(), which maps property names to
 * column names ignoring case and throws BadRequestException for an unknown property or an empty
 * body.
 */
package oracle.dbtools.rest.resource.jdbc;

import static oracle.dbtools.query.filtering.ClauseBuilder.quote;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.query.filtering.ClauseBuilder;
import oracle.dbtools.rest.RESTfulServicesMessages;
import oracle.dbtools.rest.resource.generator.object.ObjectStatementGenerator;
import oracle.dbtools.rest.resource.generator.vectors.VectorSearchParameters;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCCallableGeneratorMetadata;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCTabularGeneratorMetadata;

/**
 * The statements of tables and views in Oracle's dialect, every value a bind. Columns are quoted
 * as the dictionary names them; a body's or filter's properties name them in any case. A VECTOR
 * column takes its value, an array of numbers, through TO_VECTOR.
 */
@Provides(JDBCResourceStatementsProvider.class)
@ApplicationScoped
public class JDBCResourceStatementsProvider implements ObjectStatementGenerator {
    /**
     * Column type value in the columns map that marks a vector column. It is compared exactly,
     * case included.
     */
    private static final String VECTOR = "VECTOR";
    private final ClauseBuilder clauses;

    @Inject
    JDBCResourceStatementsProvider(ClauseBuilder clauses) {
        this.clauses = clauses;
    }

    @Override
    public JDBCTabularGeneratorMetadata collectionQuery(JDBCTabularGeneratorMetadata metadata) {
        List<Object> binds = new ArrayList<>();
        // clauses.where receives the object's column names and the binds list, and the filter's
        // values land in binds in placeholder order. With no filter, where is empty and no WHERE
        // is written.
        String where = metadata.filter() == null ? ""
                : clauses.where("q", metadata.filter(), metadata.columns().keySet(), binds);
        // An object with no key columns gets no ORDER BY, so its row order is left to the
        // database.
        String order = metadata.keyColumns().stream().map(ClauseBuilder::quote).collect(Collectors.joining(", "));
        return statement(metadata, select(metadata) + (where.isEmpty() ? "" : " WHERE " + where)
                + (order.isEmpty() ? "" : " ORDER BY " + order), binds);
    }

    @Override
    public JDBCTabularGeneratorMetadata itemQuery(JDBCTabularGeneratorMetadata metadata) {
        // For key columns ID and NAME the clause is ID = ? AND NAME = ?, with each name quoted.
        // keyValues must therefore list the values in that same order.
        return statement(metadata, select(metadata) + " WHERE " + key(metadata), new ArrayList<>(metadata.keyValues()));
    }

    @Override
    public JDBCTabularGeneratorMetadata insertItem(JDBCTabularGeneratorMetadata metadata) {
        List<Object> binds = new ArrayList<>();
        List<String> columns = new ArrayList<>();
        List<String> values = new ArrayList<>();
        // Columns, placeholders and binds grow together, so the nth placeholder takes the nth
        // bind. The LinkedHashMap from values() keeps the body's order.
        for (Map.Entry<String, Object> value : values(metadata).entrySet()) {
            columns.add(quote(value.getKey()));
            values.add(placeholder(metadata, value.getKey()));
            binds.add(value.getValue());
        }
        return statement(metadata, "INSERT INTO " + table(metadata) + " (" + String.join(", ", columns) + ") VALUES ("
                + String.join(", ", values) + ")", binds);
    }

    @Override
    public JDBCTabularGeneratorMetadata updateItem(JDBCTabularGeneratorMetadata metadata) {
        List<Object> binds = new ArrayList<>();
        List<String> assignments = new ArrayList<>();
        for (Map.Entry<String, Object> value : values(metadata).entrySet()) {
            // Key columns are left out of SET, and their values bind the WHERE instead. A body
            // holding only key columns leaves nothing to set and is rejected.
            if (!metadata.keyColumns().contains(value.getKey())) {
                assignments.add(quote(value.getKey()) + " = " + placeholder(metadata, value.getKey()));
                binds.add(value.getValue());
            }
        }
        if (assignments.isEmpty()) {
            throw bad("body", "NO_VALUES");
        }
        // The key binds go last because WHERE follows SET in the text. For example, body
        // {"name":"a"} with key ID 7 gives SET NAME = ? WHERE ID = ?, with binds [a, 7].
        binds.addAll(metadata.keyValues());
        return statement(metadata, "UPDATE " + table(metadata) + " SET " + String.join(", ", assignments) + " WHERE "
                + key(metadata), binds);
    }

    /**
     * Deletes the row of the key values, else the rows of the filter, which must not be empty.
     */
    @Override
    public JDBCTabularGeneratorMetadata deleteItem(JDBCTabularGeneratorMetadata metadata) {
        // With key values present, the delete goes by key and any filter is ignored. Otherwise
        // clauses.where appends the filter's binds to this list, which is empty.
        List<Object> binds = new ArrayList<>(metadata.keyValues());
        String where = !binds.isEmpty() ? key(metadata)
                : metadata.filter() == null ? ""
                : clauses.where("q", metadata.filter(), metadata.columns().keySet(), binds);
        // Refusing an empty WHERE stops a DELETE from removing every row of the object.
        if (where.isEmpty()) {
            throw bad("q", "MISSING_FILTER");
        }
        return statement(metadata, "DELETE FROM " + table(metadata) + " WHERE " + where, binds);
    }

    /**
     * Selects the rows nearest to the vector, the nearest first, by VECTOR_DISTANCE on the column
     * the parameters name, or the object's only vector column.
     */
    @Override
    public JDBCTabularGeneratorMetadata vectorSearchQuery(JDBCTabularGeneratorMetadata metadata,
            VectorSearchParameters parameters) {
        // Vector columns are those whose type is exactly VECTOR, kept in the columns map's order.
        List<String> vectors = metadata.columns().entrySet().stream().filter(c -> VECTOR.equals(c.getValue()))
                .map(Map.Entry::getKey).collect(Collectors.toList());
        String column;
        // With no vector column the search fails. With one and no column named, that column is
        // used. A named column must match one of the vector columns, ignoring case.
        if (vectors.isEmpty()) {
            throw VectorSearchParameters.bad("column", "MISSING_VECTOR_COLUMNS", metadata.alias());
        } else if (parameters.column() == null) {
            if (vectors.size() > 1) {
                throw VectorSearchParameters.bad("column", "VECTOR_COLUMN_NOT_PROVIDED", metadata.alias());
            }
            column = vectors.get(0);
        } else {
            column = vectors.stream().filter(parameters.column()::equalsIgnoreCase).findFirst().orElseThrow(
                    () -> VectorSearchParameters.bad("column", "INVALID_COLUMN_NAME", parameters.column(), metadata.alias()));
        }
        List<Object> binds = new ArrayList<>();
        // The parameters' own filter binds come first, then the vector text for TO_VECTOR, then
        // the row limit, matching the order of the ? marks. For example, a filter with one value
        // gives binds [value, "[1.0, 2.0]", 5].
        String where = parameters.where(metadata.columns().keySet(), binds);
        binds.add(parameters.vector().toString());
        binds.add(parameters.limit());
        return statement(metadata, select(metadata) + (where.isEmpty() ? "" : " WHERE " + where)
                + " ORDER BY VECTOR_DISTANCE(" + quote(column) + ", TO_VECTOR(?), " + parameters.metric()
                + ") FETCH FIRST ? ROWS ONLY", binds);
    }

    @Override
    public JDBCTabularGeneratorMetadata upsertItem(JDBCTabularGeneratorMetadata metadata) {
        throw new UnsupportedOperationException();
    }

    @Override
    public JDBCTabularGeneratorMetadata patchItem(JDBCTabularGeneratorMetadata metadata) {
        throw new UnsupportedOperationException();
    }

    @Override
    public JDBCTabularGeneratorMetadata patchCollection(JDBCTabularGeneratorMetadata metadata) {
        throw new UnsupportedOperationException();
    }

    @Override
    public JDBCCallableGeneratorMetadata execute(JDBCCallableGeneratorMetadata metadata) {
        throw new UnsupportedOperationException();
    }

    @Override
    public JDBCCallableGeneratorMetadata execute(JDBCCallableGeneratorMetadata metadata,
            ImmutableMap<String, Object> parameters) {
        throw new UnsupportedOperationException();
    }

    /**
     * Attaches the SQL and binds through the metadata's builder and returns the built result,
     * which is what the caller must use.
     */
    private static JDBCTabularGeneratorMetadata statement(JDBCTabularGeneratorMetadata metadata, String sql,
            List<Object> binds) {
        return metadata.modify().statement(sql, binds).build();
    }

    private static String table(JDBCTabularGeneratorMetadata metadata) {
        // Schema and object are quoted one by one and joined with a dot.
        return quote(metadata.schema()) + "." + quote(metadata.object());
    }

    private static String select(JDBCTabularGeneratorMetadata metadata) {
        // Lists every column explicitly, in the columns map's order, so the result set's columns
        // follow that order.
        return "SELECT " + metadata.columns().keySet().stream().map(ClauseBuilder::quote).collect(Collectors.joining(", "))
                + " FROM " + table(metadata);
    }

    private static String key(JDBCTabularGeneratorMetadata metadata) {
        return metadata.keyColumns().stream().map(c -> quote(c) + " = ?").collect(Collectors.joining(" AND "));
    }

    /**
     * A VECTOR column's value is bound as text and converted by TO_VECTOR in the SQL. Every other
     * column binds its value directly.
     */
    private static String placeholder(JDBCTabularGeneratorMetadata metadata, String column) {
        return VECTOR.equals(metadata.columns().get(column)) ? "TO_VECTOR(?)" : "?";
    }

    /**
     * @return the body's values by column; an array (a vector) as its JSON text
     * @throws BadRequestException for a property that names no column, or an empty body
     */
    private static Map<String, Object> values(JDBCTabularGeneratorMetadata metadata) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> property : metadata.body().entrySet()) {
            // Property names match column names ignoring case, so a body key "name" finds the
            // column NAME. If two columns differ only in case, the first one in the columns map
            // wins.
            String column = metadata.columns().keySet().stream().filter(property.getKey()::equalsIgnoreCase)
                    .findFirst().orElseThrow(() -> bad(property.getKey(), "UNKNOWN_COLUMN", property.getKey(), metadata.alias()));
            // A list becomes its toString, for example [1.0, 2.0], which is the text TO_VECTOR is
            // given.
            values.put(column, property.getValue() instanceof List<?> list ? list.toString() : property.getValue());
        }
        // An empty body gives an empty map. It is rejected here, so an INSERT never gets an empty
        // column list and an UPDATE never gets an empty SET.
        if (values.isEmpty()) {
            throw bad("body", "NO_VALUES");
        }
        return values;
    }

    private static BadRequestException bad(String name, String key, Object... arguments) {
        // The reason is keyed by the name passed in, so the error points at the property, body or
        // q it concerns.
        return new BadRequestException(new Reason[] {Reason.reason(name, RESTfulServicesMessages.from(key, arguments))});
    }
}
