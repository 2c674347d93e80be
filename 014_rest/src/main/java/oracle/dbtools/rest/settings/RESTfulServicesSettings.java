package oracle.dbtools.rest.settings;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The settings of the REST services; not served yet, so only named in the module's list.
 */
@Provides
public class RESTfulServicesSettings {
}
