package oracle.dbtools.raptor.newscriptrunner.util.transformer;

/**
 * Where a value is transformed, passed along to each {@link Transformer}.
 */
public interface TransformContext {
}
