/*
 * Gives the help text for an id in an environment, or empty when there is none.
 */
package oracle.dbtools.raptor.newscriptrunner.util.help;

import java.util.Optional;

import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;

/**
 * Help texts by id.
 */
public interface HelpContainer {
    Optional<String> get(String id, Environment environment);
}
