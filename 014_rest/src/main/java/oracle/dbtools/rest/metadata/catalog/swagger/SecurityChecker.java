package oracle.dbtools.rest.metadata.catalog.swagger;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Leaves protected resources out of OpenAPI documents; not served yet, so only named in the module's list.
 */
@Provides
public class SecurityChecker {
}
