package oracle.dbtools.rest.owa;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The settings of the PL/SQL gateway; not served yet, so only named in the module's list.
 */
@Provides
public class OracleWebAgentSettings {
}
