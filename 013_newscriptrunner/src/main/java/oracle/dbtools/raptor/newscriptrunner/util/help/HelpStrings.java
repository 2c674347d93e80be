package oracle.dbtools.raptor.newscriptrunner.util.help;

import java.util.Optional;

/**
 * The help texts a page may draw on, by id.
 */
public interface HelpStrings {
    /**
     * Empty when no container has a text for the id.
     */
    Optional<String> get(String id);
}
