package oracle.dbtools.raptor.newscriptrunner.util.parser;

/**
 * A positional parameter of a command type.
 */
public interface Parameter<T> extends Attribute<T> {
}
