package oracle.dbtools.common.util;

import java.util.Arrays;
import java.util.Iterator;

public final class Iterables {

    private Iterables() {
    }

    /**
     * @return the first element, or null when there is none
     */
    public static <T> T first(Iterable<T> iterable) {
        Iterator<T> elements = iterable.iterator();
        // Also null when the first element is itself null, so the two cases look alike.
        return elements.hasNext() ? elements.next() : null;
    }

    /**
     * @return the values, in their order
     */
    @SafeVarargs
    public static <T> Iterable<T> iterable(T... values) {
        return Arrays.asList(values);
    }
}
