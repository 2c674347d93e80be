package oracle.dbtools.raptor.newscriptrunner.util.parser;

/**
 * Identifies a type, option or rule; usually an enum constant.
 */
public interface Id {
    /**
     * Enum constants meet this with their own name(), which also serves as a default name and help
     * id.
     */
    String name();
}
