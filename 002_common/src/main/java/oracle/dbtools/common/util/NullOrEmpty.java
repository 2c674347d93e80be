/*
 * Tells whether a string, collection or map is null or has no elements, treating both the same.
 */
package oracle.dbtools.common.util;

import java.util.Collection;
import java.util.Map;

public final class NullOrEmpty {

    private NullOrEmpty() {
    }

    public static boolean nullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean nullOrEmpty(Collection<?> value) {
        return value == null || value.isEmpty();
    }

    public static boolean nullOrEmpty(Map<?, ?> value) {
        return value == null || value.isEmpty();
    }
}
