package oracle.dbtools.rest.settings;

import jakarta.inject.Named;

import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The settings of the REST services.
 */
@Provides
public class RESTfulServicesSettings {
    /** Whether the database API (the paths below _/db-api/) is served */
    public static final String DATABASE_API_ENABLED = "database.api.enabled";

    /**
     * Defaults to true and is built global. APIDescriptionDispatcher receives its value as a
     * boolean under this name.
     */
    @Named(DATABASE_API_ENABLED)
    private static final ConfigurationSetting _DATABASE_API_ENABLED = ConfigurationSetting.setting(true).modify()
            .global(true).build();
}
