package oracle.dbtools.conf.oci.mappers;

import java.util.Map;

import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.ocs.configuration.ConfigEnums.Action;

/**
 * Turns a part of a cloud configuration into settings.
 *
 * @param <T> the part mapped
 */
public abstract class BaseConfigurationMapper<T> {

    public abstract ConfigurationMap.Builder map(T config);

    /**
     * Sets the setting to true when the action is ENABLED, else to false.
     */
    protected void addActionProperty(ConfigurationMap.Builder builder, String key, Action action) {
        // Any other action, null too, gives "false".
        builder.add(key, Boolean.toString(action == Action.ENABLED));
    }

    /**
     * Adds each advanced property as the setting of its name, replacing a value mapped before.
     */
    protected void mapAdvancedProperties(ConfigurationMap.Builder builder, Map<String, String> advancedProperties) {
        // A null map adds nothing; the settings mapped before stay.
        if (advancedProperties != null) {
            advancedProperties.forEach(builder::add);
        }
    }
}
