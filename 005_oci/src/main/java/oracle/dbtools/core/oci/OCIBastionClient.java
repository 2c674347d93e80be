package oracle.dbtools.core.oci;

import java.security.GeneralSecurityException;

/**
 * Reaches a database behind a private endpoint through a session tunnel of a bastion that serves
 * the endpoint's subnet. The cloud stand-in has no bastion service: no bastion serves any subnet,
 * so connections use their connect string as it is.
 */
public class OCIBastionClient extends OCIClient {

    public static final class Builder extends OCIClient.Builder<Builder, OCIBastionClient> {
        private Builder(AuthenticationProvider profile) {
            super(profile);
        }

        @Override
        public OCIBastionClient build() {
            return new OCIBastionClient(this);
        }
    }

    public static Builder builder(AuthenticationProvider profile) {
        return new Builder(profile);
    }

    private OCIBastionClient(Builder builder) {
        super(builder);
    }

    /**
     * @return the OCID of the bastion serving the subnet, or null when there is none
     */
    public String findBastion(String compartmentId, String subnetId) {
        return null;
    }

    public SessionDetails findOrCreateSession(String bastionId, PrivateEndpointConfiguration endpoint)
            throws GeneralSecurityException {
        throw new GeneralSecurityException("No bastion " + bastionId);
    }

    /**
     * @return the local port forwarded to the endpoint
     */
    public int openTunnel(PrivateEndpointConfiguration endpoint, SessionDetails session) throws GeneralSecurityException {
        throw new GeneralSecurityException("No bastion session");
    }

    /** A session of a bastion */
    public static final class SessionDetails {
    }
}
