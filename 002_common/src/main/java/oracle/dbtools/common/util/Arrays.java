package oracle.dbtools.common.util;

import java.util.LinkedHashSet;
import java.util.Set;

public final class Arrays {

    private Arrays() {
    }

    /**
     * @return an unmodifiable set of the values, in their order
     */
    @SafeVarargs
    public static <T> Set<T> asSet(T... values) {
        // Duplicates keep their first position, and the set refuses changes. For example, asSet(2,
        // 1, 2) gives [2, 1].
        return java.util.Collections.unmodifiableSet(new LinkedHashSet<>(java.util.Arrays.asList(values)));
    }
}
