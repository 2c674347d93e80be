package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.List;

/**
 * A command or settings group: its name, options and the grammar of its arguments.
 */
public interface Type {
    Id getId();

    String getName();

    /** The name only: a type has no abbreviations. */
    Synonyms getSynonyms();

    List<Option<?>> getOptions();

    List<Parameter<?>> getParameters();

    /**
     * When this is not empty, the parser hands the rest of the line to a nested type and ignores
     * this type's options and grammar.
     */
    List<Type> getNestedTypes();

    /** The grammar of the arguments, or null when the type takes none. */
    Grammar getGrammar();
}
