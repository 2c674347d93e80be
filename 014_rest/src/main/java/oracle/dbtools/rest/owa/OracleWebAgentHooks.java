package oracle.dbtools.rest.owa;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The hooks of the PL/SQL gateway's requests; not served yet, so only named in the module's list.
 */
@Provides
public class OracleWebAgentHooks {
}
