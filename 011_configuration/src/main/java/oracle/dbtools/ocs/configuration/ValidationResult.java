package oracle.dbtools.ocs.configuration;

import java.util.List;

/**
 * A configuration read from JSON, or null when it could not be read, with every problem found.
 */
public class ValidationResult {
    /**
     * Typed as Object so any configuration part fits; callers cast to what they asked for.
     */
    private final Object config;
    private final List<String> errors;

    public ValidationResult(Object config, List<String> errors) {
        this.config = config;
        this.errors = errors;
    }

    public Object getConfig() {
        return config;
    }

    /**
     * @return the problems, empty when the configuration is valid
     */
    public List<String> getErrors() {
        return errors;
    }
}
