/*
 * Fetches a vault secret's bundle through the SDK's SecretsClient and turns its base64 content
 * into a TextSecret. The builder hands the authentication provider to the OCIClient base, and the
 * constructor creates the SDK client through it, so a built instance is ready for getSecret.
 */
package oracle.dbtools.core.oci;

import com.oracle.bmc.secrets.SecretsClient;
import com.oracle.bmc.secrets.requests.GetSecretBundleRequest;
import com.oracle.bmc.secrets.responses.GetSecretBundleResponse;

import oracle.dbtools.common.util.SecretsUtil;
import oracle.dbtools.core.secrets.TextSecret;

/**
 * Reads secrets of the cloud's vaults, such as the passwords of Database Tools connections.
 */
public class OCISecretsClient extends OCIClient {
    private final SecretsClient secretsClient;

    public static final class Builder extends OCIClient.Builder<Builder, OCISecretsClient> {
        private Builder(AuthenticationProvider profile) {
            super(profile);
        }

        @Override
        public OCISecretsClient build() {
            return new OCISecretsClient(this);
        }
    }

    public static Builder builder(AuthenticationProvider profile) {
        return new Builder(profile);
    }

    private OCISecretsClient(Builder builder) {
        super(builder);
        // super(builder) runs first so the base has the builder's settings before createClient
        // uses them; the SDK client is made once and reused by every getSecret call.
        this.secretsClient = createClient(SecretsClient.builder());
    }

    /**
     * @return the secret's text (its current version)
     */
    public TextSecret getSecret(String secretId) {
        // The request names only the secret id, with no version or stage, so the service answers
        // with the secret's current version.
        GetSecretBundleResponse response = executeRequest(() ->
                secretsClient.getSecretBundle(GetSecretBundleRequest.builder().secretId(secretId).build()));
        // The content is handed over undecoded, as a char array, to base64ToSecret, which turns it
        // into the returned TextSecret.
        return SecretsUtil.base64ToSecret(response.getSecretBundle().getSecretBundleContent().getContent().toCharArray(), true);
    }
}
