package oracle.dbtools.raptor.newscriptrunner.util.parser;

/**
 * A named setting or command option.
 */
public interface Option<T> extends Attribute<T> {
    /** A flag is a Boolean option that is on when named without a value. */
    boolean isFlag();
}
