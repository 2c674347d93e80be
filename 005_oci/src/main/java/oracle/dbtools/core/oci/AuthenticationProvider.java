package oracle.dbtools.core.oci;

import com.oracle.bmc.auth.BasicAuthenticationDetailsProvider;

/**
 * How the cloud clients authenticate: as the instance they run on (its instance principal). The
 * cloud stand-in asks for no credentials, and this authentication has no properties.
 */
public class AuthenticationProvider {
    /**
     * One instance, shared by every caller of getAuthenticationProvider.
     */
    private static final BasicAuthenticationDetailsProvider DETAILS = new BasicAuthenticationDetailsProvider() {
    };

    /**
     * @return the property of the authentication, such as "proxy"; null when it has none
     */
    public String getAuthenticationProperty(String name) {
        // Always null, whatever the name.
        return null;
    }

    public BasicAuthenticationDetailsProvider getAuthenticationProvider() {
        return DETAILS;
    }
}
