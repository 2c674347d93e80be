package oracle.dbtools.ocs.configuration.validator;

import java.util.List;
import java.util.Map;

/**
 * The checks the global and pool parts share.
 *
 * @param <T> the part checked
 */
public abstract class BaseConfigValidator<T> {

    /**
     * Reports each advanced property without a name or whose value is not a text, number or
     * boolean.
     */
    protected void validateAdvancedPropertiesListOfValues(Map<String, String> advancedProperties, List<String> errors) {
        // Absent advancedProperties are valid.
        if (advancedProperties == null) {
            return;
        }
        advancedProperties.forEach((name, value) -> {
            // A null value is what the deserializers leave for an array, an object or JSON null.
            if (name.isBlank() || value == null) {
                errors.add(String.format("Invalid value for advancedProperties.%s", name));
            }
        });
    }
}
