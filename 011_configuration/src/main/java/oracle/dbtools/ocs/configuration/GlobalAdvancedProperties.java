package oracle.dbtools.ocs.configuration;

import java.util.LinkedHashMap;

/**
 * Further global settings by name, in the JSON's order; a value that is not a text, number or
 * boolean is held as null.
 */
public class GlobalAdvancedProperties extends LinkedHashMap<String, String> {
    /**
     * A map subclass is Serializable, so it declares its own version.
     */
    private static final long serialVersionUID = 1L;
}
