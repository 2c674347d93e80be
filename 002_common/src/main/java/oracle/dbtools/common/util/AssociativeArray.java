package oracle.dbtools.common.util;

/**
 * Values looked up by key; iterating gives the keys.
 */
public interface AssociativeArray<K, V> extends Iterable<K> {
    /**
     * Takes Object, as Map.get does, so a key of another type still compiles.
     */
    V get(Object key);

    int size();
}
