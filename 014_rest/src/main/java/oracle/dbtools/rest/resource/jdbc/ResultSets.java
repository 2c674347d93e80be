package oracle.dbtools.rest.resource.jdbc;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Reads the values of a row for its JSON.
 */
@Provides
@ApplicationScoped
public class ResultSets {

    /**
     * @param ignored        the columns left out, by label
     * @param numberAsString whether numbers are written as text
     * @return the row's values by JSON name (the label in lower case, made unique): numbers, text,
     *         booleans, lists (of an array or vector), dates and timestamps as ISO-8601 text, LOBs as
     *         text (binary ones in base64), or null
     */
    public Map<String, Object> columns(ResultSet rs, Set<String> ignored, boolean numberAsString)
            throws SQLException {
        ResultSetMetaData metadata = rs.getMetaData();
        Map<String, String> labels = new HashMap<>();
        for (int i = 1; i <= metadata.getColumnCount(); i++) {
            labels.putIfAbsent(metadata.getColumnName(i), metadata.getColumnLabel(i).toLowerCase(Locale.ROOT));
        }
        String[] names = AliasUtil.computeJsonAliases(metadata, labels, ignored);
        Map<String, Object> values = new LinkedHashMap<>();
        for (int i = 1; i <= names.length; i++) {
            if (names[i - 1] != null && !ignored.contains(metadata.getColumnLabel(i))) {
                values.put(names[i - 1], value(rs.getObject(i), numberAsString));
            }
        }
        return values;
    }

    private static Object value(Object value, boolean numberAsString) throws SQLException {
        if (value instanceof BigDecimal number) {
            return numberAsString ? number.toPlainString() : number;
        } else if (value instanceof Number number) {
            return numberAsString ? number.toString() : number;
        } else if (value instanceof Timestamp timestamp) {
            return timestamp.toInstant().toString();
        } else if (value instanceof java.sql.Date date) {
            return date.toLocalDate().toString();
        } else if (value instanceof Clob clob) {
            return clob.getSubString(1, (int) clob.length());
        } else if (value instanceof Blob blob) {
            return Base64.getEncoder().encodeToString(blob.getBytes(1, (int) blob.length()));
        } else if (value instanceof byte[] bytes) {
            return Base64.getEncoder().encodeToString(bytes);
        } else if (value instanceof Array array) {
            return Arrays.asList((Object[]) array.getArray());
        }
        return value;
    }
}
