package oracle.dbtools.rest.resource.modules;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Resource modules served by other parts; not served yet, so only named in the module's list.
 */
@Provides
public class ResourceModuleDelegates {
}
