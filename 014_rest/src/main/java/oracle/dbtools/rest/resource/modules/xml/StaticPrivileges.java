package oracle.dbtools.rest.resource.modules.xml;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The privileges of the program's own modules; not served yet, so only named in the module's list.
 */
@Provides
public class StaticPrivileges {
}
