package oracle.dbtools.rest.userproperties;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Serves the settings the public may read; not served yet, so only named in the module's list.
 */
@Provides
public class PublicPropertiesServlet {
}
