package oracle.dbtools.raptor.newscriptrunner.util.transformer;

import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;

/**
 * Turns a typed value into its data type; a value it cannot take makes it throw
 * IllegalArgumentException.
 */
public interface Transformer<S, T> {
    /**
     * ChainedTransformer moves on to the next transformer only after an IllegalArgumentException.
     */
    T transform(S value, TransformContext context, Environment environment);

    /** The text of a value, as it would be typed. */
    default String toString(T value) {
        // Null stays null rather than becoming the text "null".
        return value == null ? null : value.toString();
    }
}
