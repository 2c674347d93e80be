package oracle.dbtools.common.immutables;

import java.util.Set;

/**
 * A set that cannot be changed, iterated in the order its values were added.
 */
public interface ImmutableSet<T> extends Set<T> {

    /**
     * @return a builder holding this set's values
     */
    Builder<T> modify();

    interface Builder<T> {
        /**
         * A value already present stays once, in the position where it was first added.
         */
        Builder<T> add(T value);

        Builder<T> add(Iterable<? extends T> values);

        /**
         * The element type is the one the caller needs, so that a builder started without one (as
         * in {@code Immutables.sets().builder().add("a").build()}) still gives a typed set.
         */
        <R> ImmutableSet<R> build();
    }
}
