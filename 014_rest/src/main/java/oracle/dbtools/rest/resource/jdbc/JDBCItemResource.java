package oracle.dbtools.rest.resource.jdbc;

import java.io.IOException;
import java.sql.ResultSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Writes the first row of a result set as a JSON object; no row is a 404
 * (oracle.dbtools.http.errors.NotFoundException).
 */
public interface JDBCItemResource {
    /**
     * Only the first row is written; any further rows are not read.
     */
    void generate(HttpServletRequest request, HttpServletResponse response, ResultSet results) throws IOException;

    interface Builder {
        JDBCItemResource build();

        Builder editable(boolean editable);

        Builder resourceBundle(String resourceBundle);

        Builder hasMetadata(boolean hasMetadata);

        Builder ignoreFields(Iterable<String> fields);

        Builder includeKeyFields(boolean includeKeyFields);

        Builder keyFields(Iterable<String> fields);

        Builder mapItemToRootObject(boolean mapItemToRootObject);
    }
}
