package oracle.dbtools.rest.resource.objects.jdbc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import oracle.dbtools.plugin.api.json.objects.JSONObject;
import oracle.dbtools.rest.resource.modules.ResourceHandlerContent;

/**
 * The metadata of a request to a table or view: the object (schema, name, URL alias, columns with
 * their types, key columns), what the request gives (key values of a row, a filter, a body) and,
 * once generated, the statement (its content) with its values.
 */
public class JDBCTabularGeneratorMetadata extends JDBCObjectGeneratorMetadata {

    /**
     * Collections start empty and the rest null, so an unset builder gives empty columns, keys,
     * key values and binds.
     */
    public static class Builder<T extends Builder<T>> extends JDBCObjectGeneratorMetadata.Builder<T> {
        private String schema;
        private String object;
        private String alias;
        private Map<String, String> columns = Map.of();
        private List<String> keyColumns = List.of();
        private List<String> keyValues = List.of();
        private JSONObject filter;
        private JSONObject body;
        private List<Object> binds = List.of();

        protected Builder() {
        }

        /**
         * Shares the collections with the copy; setters replace them rather than change them, so
         * neither side sees the other's changes.
         */
        protected Builder(JDBCTabularGeneratorMetadata metadata) {
            super(metadata);
            this.schema = metadata.schema;
            this.object = metadata.object;
            this.alias = metadata.alias;
            this.columns = metadata.columns;
            this.keyColumns = metadata.keyColumns;
            this.keyValues = metadata.keyValues;
            this.filter = metadata.filter;
            this.body = metadata.body;
            this.binds = metadata.binds;
        }

        @Override
        public JDBCTabularGeneratorMetadata build() {
            return new JDBCTabularGeneratorMetadata(this);
        }

        @SuppressWarnings("unchecked")
        public T object(String schema, String object, String alias) {
            this.schema = schema;
            this.object = object;
            this.alias = alias;
            return (T) this;
        }

        /** The columns in their order, each with its data type */
        @SuppressWarnings("unchecked")
        public T columns(Map<String, String> columns) {
            // A copy in the caller's order, so later changes to the caller's map don't reach this
            // one.
            this.columns = new LinkedHashMap<>(columns);
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T keyColumns(List<String> keyColumns) {
            // An immutable copy; a null column throws NullPointerException.
            this.keyColumns = List.copyOf(keyColumns);
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T keyValues(List<String> keyValues) {
            // An immutable copy; a null value throws NullPointerException.
            this.keyValues = List.copyOf(keyValues);
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T filter(JSONObject filter) {
            this.filter = filter;
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T body(JSONObject body) {
            this.body = body;
            return (T) this;
        }

        /** The statement, the content, a ? for each value, and its values (null among them) */
        public T statement(String statement, List<Object> binds) {
            // Copied through ArrayList because null values must be allowed, which List.copyOf
            // would reject.
            this.binds = Collections.unmodifiableList(new ArrayList<>(binds));
            // The statement becomes the SQL content, which statement() reads back.
            return content(ResourceHandlerContent.sql(statement));
        }
    }

    public static Builder<?> builder() {
        return new Builder<>();
    }

    private final String schema;
    private final String object;
    private final String alias;
    private final Map<String, String> columns;
    private final List<String> keyColumns;
    private final List<String> keyValues;
    private final JSONObject filter;
    private final JSONObject body;
    private final List<Object> binds;

    protected JDBCTabularGeneratorMetadata(Builder<?> builder) {
        super(builder);
        this.schema = builder.schema;
        this.object = builder.object;
        this.alias = builder.alias;
        this.columns = builder.columns;
        this.keyColumns = builder.keyColumns;
        this.keyValues = builder.keyValues;
        this.filter = builder.filter;
        this.body = builder.body;
        this.binds = builder.binds;
    }

    public String schema() {
        return schema;
    }

    public String object() {
        return object;
    }

    /** The object's name in its URLs */
    public String alias() {
        return alias;
    }

    public Map<String, String> columns() {
        // A read-only view, since the field is a mutable LinkedHashMap.
        return Collections.unmodifiableMap(columns);
    }

    public List<String> keyColumns() {
        return keyColumns;
    }

    /** The key values of the row the request is to, in the order of the key columns; empty for all */
    public List<String> keyValues() {
        return keyValues;
    }

    /** The filter of the rows the request is to, or null */
    public JSONObject filter() {
        return filter;
    }

    /** The row's values the request gives, or null */
    public JSONObject body() {
        return body;
    }

    /** The generated statement, or null before it is generated */
    public String statement() {
        return content() == null ? null : content().source();
    }

    public List<Object> binds() {
        return binds;
    }

    /**
     * A builder holding this metadata's values; building from it leaves this one unchanged.
     */
    @Override
    public Builder<?> modify() {
        return new Builder<>(this);
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        JDBCTabularGeneratorMetadata other = (JDBCTabularGeneratorMetadata) obj;
        // The four collections are never null, since the builder starts them empty and its setters
        // reject null.
        return Objects.equals(schema, other.schema) && Objects.equals(object, other.object)
                && Objects.equals(alias, other.alias) && columns.equals(other.columns)
                && keyColumns.equals(other.keyColumns) && keyValues.equals(other.keyValues)
                && Objects.equals(filter, other.filter) && Objects.equals(body, other.body)
                && binds.equals(other.binds);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hash(schema, object, alias, columns, keyColumns, keyValues, filter,
                body, binds);
    }

    @Override
    protected StringBuilder toStringDebug(StringBuilder sb) {
        // Columns, key columns and body are left out.
        return super.toStringDebug(sb).append(", object=").append(schema).append('.').append(object)
                .append(", alias=").append(alias).append(", keyValues=").append(keyValues).append(", filter=")
                .append(filter).append(", binds=").append(binds);
    }
}
