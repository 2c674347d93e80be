/*
 * Collects values or entries in insertion-ordered builders and turns them into read-only sets and
 * maps that keep that order. The static sets() and maps() give shared factories, and each call to
 * builder() starts a new, empty builder. build() copies the builder's contents, so one builder can
 * keep adding and build again without changing maps or sets already built. A built set's modify()
 * starts a new builder from its values.
 */
package oracle.dbtools.common.immutables;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Builds {@link ImmutableSet}s and {@link ImmutableMap}s.
 */
public final class Immutables {
    private static final Sets SETS = new Sets();
    private static final Maps MAPS = new Maps();

    private Immutables() {
    }

    public static Sets sets() {
        return SETS;
    }

    public static Maps maps() {
        return MAPS;
    }

    public static final class Sets {
        private Sets() {
        }

        public <T> ImmutableSet.Builder<T> builder() {
            return new SetBuilder<>();
        }
    }

    public static final class Maps {
        private Maps() {
        }

        public <K, V> ImmutableMap.Builder<K, V> builder() {
            return new MapBuilder<>();
        }
    }

    private static final class SetBuilder<T> implements ImmutableSet.Builder<T> {
        /**
         * A LinkedHashSet ignores a value that is already present and keeps the order of first
         * addition.
         */
        private final Set<T> values = new LinkedHashSet<>();

        @Override
        public ImmutableSet.Builder<T> add(T value) {
            values.add(value);
            return this;
        }

        @Override
        public ImmutableSet.Builder<T> add(Iterable<? extends T> more) {
            more.forEach(values::add);
            return this;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <R> ImmutableSet<R> build() {
            // The copy keeps later add calls off this set; the cast holds because R only names the
            // type the caller asks for.
            return new ValueSet<>((Set<R>) new LinkedHashSet<>(values));
        }
    }

    private static final class ValueSet<T> extends AbstractSet<T> implements ImmutableSet<T> {
        private final Set<T> values;

        ValueSet(Set<T> values) {
            // The unmodifiable view makes removal through the iterator throw; AbstractSet already
            // refuses add.
            this.values = Collections.unmodifiableSet(values);
        }

        @Override
        public Iterator<T> iterator() {
            return values.iterator();
        }

        @Override
        public int size() {
            return values.size();
        }

        @Override
        public boolean contains(Object value) {
            return values.contains(value);
        }

        @Override
        public ImmutableSet.Builder<T> modify() {
            // The new builder holds copies of the values, so adding to it leaves this set
            // unchanged.
            return new SetBuilder<T>().add(values);
        }
    }

    private static final class MapBuilder<K, V> implements ImmutableMap.Builder<K, V> {
        private final Map<K, V> entries = new LinkedHashMap<>();

        @Override
        public ImmutableMap.Builder<K, V> add(K key, V value) {
            // A repeated key replaces the value but keeps the key's first position, so adding a,
            // b, then a again iterates a, b.
            entries.put(key, value);
            return this;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <K2, V2> ImmutableMap<K2, V2> build() {
            // The copy keeps the built map apart from later adds; the cast only renames the key
            // and value types for the caller.
            return new EntryMap<>((Map<K2, V2>) new LinkedHashMap<>(entries));
        }
    }

    private static final class EntryMap<K, V> extends AbstractMap<K, V> implements ImmutableMap<K, V> {
        private final Map<K, V> entries;

        EntryMap(Map<K, V> entries) {
            this.entries = Collections.unmodifiableMap(entries);
        }

        @Override
        public Set<Map.Entry<K, V>> entrySet() {
            // AbstractMap derives size, iteration and equality from this read-only view.
            return entries.entrySet();
        }

        @Override
        public V get(Object key) {
            // Delegating gives a hash lookup instead of AbstractMap's scan of every entry.
            return entries.get(key);
        }

        @Override
        public boolean containsKey(Object key) {
            return entries.containsKey(key);
        }
    }
}
