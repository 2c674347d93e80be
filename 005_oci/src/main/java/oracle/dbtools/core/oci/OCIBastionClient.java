/*
 * Finds a bastion for a private endpoint's subnet, reuses or creates a port-forwarding session to
 * the endpoint, and opens an SSH tunnel through it. Calls go in that order: findBastion gives the
 * bastion OCID for findOrCreateSession, whose SessionDetails openTunnel needs. One key pair, kept
 * in a static field for the whole JVM, is offered when sessions are made and used as the SSH
 * identity, so a session made by one client can be reused by another.
 */
package oracle.dbtools.core.oci;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.KeyPair;
import com.oracle.bmc.bastion.BastionClient;
import com.oracle.bmc.bastion.model.LifecycleState;
import com.oracle.bmc.bastion.model.Session;
import com.oracle.bmc.bastion.requests.CreateSessionRequest;
import com.oracle.bmc.bastion.requests.ListBastionsRequest;
import com.oracle.bmc.bastion.requests.ListSessionsRequest;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

/**
 * Reaches a database behind a private endpoint through a port-forwarding session of a bastion that
 * serves the endpoint's subnet. The sessions are let in with one key pair, made once for the program.
 */
public class OCIBastionClient extends OCIClient {
    /**
     * Made lazily by keyPair(), and only read or written under that method's class lock.
     */
    private static KeyPair keyPair;

    private final BastionClient bastionClient;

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
        // Built from this client's authentication and settings by the base class.
        this.bastionClient = createClient(BastionClient.builder());
    }

    /**
     * @return the OCID of the active bastion of the compartment serving the subnet, or null when there is none
     */
    public String findBastion(String compartmentId, String subnetId) {
        // Takes the first active bastion whose target subnet equals subnetId; a null subnetId
        // matches none, so the result is null.
        return executeRequest(() -> bastionClient.listBastions(ListBastionsRequest.builder().compartmentId(compartmentId).build()))
                .getItems().stream()
                .filter(b -> b.getLifecycleState() == LifecycleState.Active && subnetId != null && subnetId.equals(b.getTargetSubnetId()))
                .map(b -> b.getId()).findFirst().orElse(null);
    }

    /**
     * @return the bastion's active session forwarding to the endpoint's address that this program's key
     *         lets in, else a new one
     */
    public SessionDetails findOrCreateSession(String bastionId, PrivateEndpointConfiguration endpoint)
            throws GeneralSecurityException {
        // A session is reused only when it is active, lets in this key, and targets the same IP
        // and port; otherwise a new one is created with this key.
        String key = publicKey();
        Session session = executeRequest(() -> bastionClient.listSessions(ListSessionsRequest.builder().bastionId(bastionId).build()))
                .getItems().stream()
                .filter(s -> s.getLifecycleState() == LifecycleState.Active && key.equals(s.getPublicKeyContent())
                        && endpoint.getEndpointIP().equals(s.getTargetResourcePrivateIpAddress())
                        && endpoint.getEndpointPort() == s.getTargetResourcePort())
                .findFirst()
                .orElseGet(() -> executeRequest(() -> bastionClient.createSession(CreateSessionRequest.builder().bastionId(bastionId)
                        .targetResourcePrivateIpAddress(endpoint.getEndpointIP()).targetResourcePort(endpoint.getEndpointPort())
                        .publicKeyContent(key).build())).getSession());
        // The #-pattern prints the port without grouping separators, so 1522 does not show as
        // 1,522.
        OCIUtils.info("Bastion session {0} (SSH endpoint {1}:{2,number,#})", session.getId(), session.getSshHost(), session.getSshPort());
        return new SessionDetails(session.getId(), session.getSshHost(), session.getSshPort());
    }

    /**
     * @return the local port forwarded to the endpoint
     */
    public int openTunnel(PrivateEndpointConfiguration endpoint, SessionDetails session) throws GeneralSecurityException {
        try {
            JSch jsch = new JSch();
            ByteArrayOutputStream privateKey = new ByteArrayOutputStream();
            // The private key is written to memory and handed to JSch as bytes, never to a file.
            keyPair().writePrivateKey(privateKey);
            jsch.addIdentity(session.id, privateKey.toByteArray(), publicKey().getBytes(StandardCharsets.UTF_8), null);
            // The SSH user is the session OCID, as the bastion's port-forwarding sessions expect.
            com.jcraft.jsch.Session ssh = jsch.getSession(session.id, session.host, session.port);
            // The bastion's host key is not checked, so no known_hosts entry is needed.
            ssh.setConfig("StrictHostKeyChecking", "no");
            // A daemon thread keeps an open tunnel from holding the JVM open at exit.
            ssh.setDaemonThread(true);
            // Waits up to 30000 ms, thirty seconds, for the SSH connection.
            ssh.connect(30000);
            // Local port 0 lets the system choose a free port, which setPortForwardingL returns
            // for the caller to connect to.
            int port = ssh.setPortForwardingL(0, endpoint.getEndpointIP(), endpoint.getEndpointPort());
            OCIUtils.info("Local port {0,number,#} forwarded to {1}:{2,number,#} through bastion session {3}", port,
                    endpoint.getEndpointIP(), endpoint.getEndpointPort(), session.id);
            return port;
        } catch (JSchException e) {
            // JSch failures surface as GeneralSecurityException, the one checked exception the
            // callers declare.
            throw new GeneralSecurityException("Cannot open the tunnel through bastion session " + session.id + ": " + e.getMessage(), e);
        }
    }

    /**
     * Synchronized so that two threads calling first cannot each make a key pair and offer
     * different keys.
     */
    private static synchronized KeyPair keyPair() throws GeneralSecurityException {
        if (keyPair == null) {
            try {
                // An ECDSA key of 256 bits.
                keyPair = KeyPair.genKeyPair(new JSch(), KeyPair.ECDSA, 256);
            } catch (JSchException e) {
                throw new GeneralSecurityException(e);
            }
        }
        return keyPair;
    }

    /**
     * @return the sessions' public key, as a line of an authorized_keys file
     */
    private static String publicKey() throws GeneralSecurityException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        keyPair().writePublicKey(out, "dbtools");
        // strip() removes the trailing line break, so the text can equal the key content a listed
        // session reports.
        return out.toString(StandardCharsets.UTF_8).strip();
    }

    /** A session of a bastion: its OCID, the user at its SSH endpoint */
    public static final class SessionDetails {
        private final String id;
        private final String host;
        private final int port;

        SessionDetails(String id, String host, int port) {
            this.id = id;
            this.host = host;
            this.port = port;
        }
    }
}
