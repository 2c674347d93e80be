// Stand-in for the SSH endpoint of a bastion's session: a plain SSH server on this machine's loopback address, started for one session, that lets in the session's user with the session's key and forwards connections to the session's target only.
package com.oracle.bmc.standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.PublicKey;

import org.apache.sshd.common.config.keys.AuthorizedKeyEntry;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntryResolver;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.util.net.SshdSocketAddress;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.StaticDecisionForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

public final class SshServerStandin {
    private SshServerStandin() {
    }

    /**
     * Starts the server of a session; it runs while the program runs.
     *
     * @param publicKeyContent the session's public key, as a line of an authorized_keys file
     * @return the address it listens at
     */
    public static InetSocketAddress start(String user, String publicKeyContent, String targetHost, int targetPort)
            throws IOException, GeneralSecurityException {
        PublicKey key = AuthorizedKeyEntry.parseAuthorizedKeyEntry(publicKeyContent).resolvePublicKey(null, PublicKeyEntryResolver.FAILING);
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost(InetAddress.getLoopbackAddress().getHostAddress());
        server.setPort(0);
        // With no file given, the host key is made anew for each server, so a known-hosts check
        // sees a different key for every session.
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPublickeyAuthenticator((name, offered, session) -> name.equals(user) && KeyUtils.compareKeys(key, offered));
        server.setForwardingFilter(new StaticDecisionForwardingFilter(false) {
            @Override
            public boolean canConnect(Type type, SshdSocketAddress address, Session session) {
                return type == Type.Direct && address.getHostName().equals(targetHost) && address.getPort() == targetPort;
            }
        });
        server.start();
        return new InetSocketAddress(server.getHost(), server.getPort());
    }
}
