package oracle.dbtools.rest.resource.jdbc;

import java.util.Map;

/**
 * Leaves rows out of a collection.
 */
public interface ItemFilter {
    /**
     * @param item the row's values by JSON name
     * @return true to leave the row out
     */
    boolean ignore(Map<String, Object> item);
}
