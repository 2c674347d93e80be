package oracle.dbtools.common.immutables;

import java.util.Map;

/**
 * A map that cannot be changed, iterated in the order its keys were added.
 */
public interface ImmutableMap<K, V> extends Map<K, V> {

    /**
     * Adds made after build do not change a map already built.
     */
    interface Builder<K, V> {
        /** Adds an entry; a later value replaces an earlier one of the same key. */
        Builder<K, V> add(K key, V value);

        /**
         * The key and value types are the ones the caller needs, so that a builder started without
         * them still gives a typed map.
         */
        <K2, V2> ImmutableMap<K2, V2> build();
    }
}
