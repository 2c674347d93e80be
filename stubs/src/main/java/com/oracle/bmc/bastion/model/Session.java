// Stand-in for the cloud SDK's bastion session: a port forwarding to a target address, let in with a public key at its SSH endpoint.
package com.oracle.bmc.bastion.model;

public class Session {
    private final String id;
    private final LifecycleState lifecycleState;
    private final String targetResourcePrivateIpAddress;
    private final int targetResourcePort;
    private final String publicKeyContent;
    private final String sshHost;
    private final int sshPort;

    public Session(String id, LifecycleState lifecycleState, String targetResourcePrivateIpAddress, int targetResourcePort,
            String publicKeyContent, String sshHost, int sshPort) {
        this.id = id;
        this.lifecycleState = lifecycleState;
        this.targetResourcePrivateIpAddress = targetResourcePrivateIpAddress;
        this.targetResourcePort = targetResourcePort;
        this.publicKeyContent = publicKeyContent;
        this.sshHost = sshHost;
        this.sshPort = sshPort;
    }

    /** The session's OCID, also the user name at its SSH endpoint */
    public String getId() {
        return id;
    }

    public LifecycleState getLifecycleState() {
        return lifecycleState;
    }

    public String getTargetResourcePrivateIpAddress() {
        return targetResourcePrivateIpAddress;
    }

    public int getTargetResourcePort() {
        return targetResourcePort;
    }

    /** The public key, in the form of an authorized_keys line, that the SSH endpoint lets in */
    public String getPublicKeyContent() {
        return publicKeyContent;
    }

    public String getSshHost() {
        return sshHost;
    }

    public int getSshPort() {
        return sshPort;
    }
}
