package oracle.dbtools.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

public final class AssociativeArrays {

    private AssociativeArrays() {
    }

    /**
     * @return a copy of the entries, in the array's key order
     */
    public static <K, V> Map<K, V> toMap(AssociativeArray<K, V> array) {
        Map<K, V> map = new LinkedHashMap<>();
        for (K key : array) {
            // A key iterated twice keeps its first position and the last value read.
            map.put(key, array.get(key));
        }
        return map;
    }

    /**
     * A base for associative arrays.
     */
    public abstract static class Base<K, V> implements AssociativeArray<K, V> {
        protected Base() {
        }
    }
}
