package oracle.dbtools.raptor.newscriptrunner.util.transformer.basic;

import java.math.BigDecimal;
import java.util.Map;

import oracle.dbtools.raptor.newscriptrunner.util.transformer.Transformer;

/**
 * The transformers of the plain data types. Numbers take only digits, so a word such as ON is
 * refused; booleans take ON, OFF, TRUE and FALSE in any case.
 */
public final class PrimitiveTransformers {
    /**
     * The map cannot be changed, and it holds only these five types.
     */
    private static final Map<Class<?>, Transformer<String, ?>> TRANSFORMERS = Map.of(
            String.class, (value, context, environment) -> value,
            Integer.class, (value, context, environment) -> Integer.valueOf(value),
            Long.class, (value, context, environment) -> Long.valueOf(value),
            BigDecimal.class, (value, context, environment) -> new BigDecimal(value),
            Boolean.class, (value, context, environment) -> {
                // Case is ignored, so On and TRUE are taken as well.
                switch (value.toLowerCase()) {
                    case "on": case "true": return true;
                    case "off": case "false": return false;
                    default: throw new IllegalArgumentException("not ON or OFF: " + value);
                }
            });

    private PrimitiveTransformers() {
    }

    /** @return the transformer of the type, or null for a type that has none */
    public static Transformer<String, ?> get(Class<?> type) {
        // Map.get gives null for any type that is not listed.
        return TRANSFORMERS.get(type);
    }
}
