package oracle.dbtools.ocs.configuration.validator;

import java.util.Collection;
import java.util.List;

/**
 * Checks a part of a cloud configuration.
 *
 * @param <T> the part checked
 */
public interface ConfigValidator<T> {

    /**
     * @return every problem found, empty when there is none
     */
    List<String> validate(T config);

    /**
     * Null counts as empty, so lists absent from the JSON need no separate check.
     */
    default boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
