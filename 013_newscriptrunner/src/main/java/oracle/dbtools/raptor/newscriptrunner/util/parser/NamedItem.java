package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.Optional;

/**
 * Something typed by name or by one of its abbreviations.
 */
public interface NamedItem {
    /**
     * The full name; getSynonyms lists it first.
     */
    String getName();

    Synonyms getSynonyms();

    /** The id of its help text, when it has its own. */
    Optional<String> getHelpId();
}
