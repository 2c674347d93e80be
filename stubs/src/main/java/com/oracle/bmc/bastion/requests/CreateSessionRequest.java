// Stand-in for the cloud SDK's request of a new port-forwarding session of a bastion.
package com.oracle.bmc.bastion.requests;

/**
 * Unlike the SDK's request, which carries these values inside a CreateSessionDetails body with
 * target-resource and key details, this stub holds the bastion, target address, port and key as
 * flat fields.
 */
public final class CreateSessionRequest {
    private final String bastionId;
    private final String targetResourcePrivateIpAddress;
    private final int targetResourcePort;
    private final String publicKeyContent;

    private CreateSessionRequest(Builder builder) {
        this.bastionId = builder.bastionId;
        this.targetResourcePrivateIpAddress = builder.targetResourcePrivateIpAddress;
        this.targetResourcePort = builder.targetResourcePort;
        this.publicKeyContent = builder.publicKeyContent;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getBastionId() {
        return bastionId;
    }

    public String getTargetResourcePrivateIpAddress() {
        return targetResourcePrivateIpAddress;
    }

    public int getTargetResourcePort() {
        return targetResourcePort;
    }

    public String getPublicKeyContent() {
        return publicKeyContent;
    }

    public static final class Builder {
        private String bastionId;
        private String targetResourcePrivateIpAddress;
        private int targetResourcePort;
        private String publicKeyContent;

        public Builder bastionId(String bastionId) {
            this.bastionId = bastionId;
            return this;
        }

        public Builder targetResourcePrivateIpAddress(String targetResourcePrivateIpAddress) {
            this.targetResourcePrivateIpAddress = targetResourcePrivateIpAddress;
            return this;
        }

        public Builder targetResourcePort(int targetResourcePort) {
            this.targetResourcePort = targetResourcePort;
            return this;
        }

        public Builder publicKeyContent(String publicKeyContent) {
            this.publicKeyContent = publicKeyContent;
            return this;
        }

        public CreateSessionRequest build() {
            return new CreateSessionRequest(this);
        }
    }
}
