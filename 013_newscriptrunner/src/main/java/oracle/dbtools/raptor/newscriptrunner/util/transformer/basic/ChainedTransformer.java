/*
 * Lets one value take several forms: each refusal is caught and the next transformer is tried, so
 * the order decides which form wins when several accept the same text.
 */
package oracle.dbtools.raptor.newscriptrunner.util.transformer.basic;

import java.util.List;

import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.TransformContext;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.Transformer;

/**
 * Tries its transformers in order; the first that takes the value gives the result.
 */
public final class ChainedTransformer<T> implements Transformer<String, T> {
    private final List<Transformer<String, ?>> transformers;

    @SafeVarargs
    public ChainedTransformer(Transformer<String, ?>... transformers) {
        this.transformers = List.of(transformers);
    }

    @Override
    @SuppressWarnings("unchecked")
    public T transform(String value, TransformContext context, Environment environment) {
        // Replaced by each refusal, so when all refuse the caller gets the last one's exception.
        // This generic one is thrown only when the list is empty.
        IllegalArgumentException last = new IllegalArgumentException("no transformer for " + value);
        for (Transformer<String, ?> transformer : transformers) {
            try {
                return (T) transformer.transform(value, context, environment);
            } catch (IllegalArgumentException e) {
                last = e;
            }
        }
        throw last;
    }
}
