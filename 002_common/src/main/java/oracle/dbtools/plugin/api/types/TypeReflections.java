package oracle.dbtools.plugin.api.types;

/**
 * A list of classes.
 */
public interface TypeReflections extends Iterable<Class<?>> {
}
