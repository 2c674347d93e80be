// Stand-in for the cloud SDK's secrets client: the secrets' texts come from the stand-in file (see com.oracle.bmc.standin.CloudStandin).
package com.oracle.bmc.secrets;

import com.oracle.bmc.auth.BasicAuthenticationDetailsProvider;
import com.oracle.bmc.common.RegionalClientBuilder;
import com.oracle.bmc.http.internal.BaseSyncClient;
import com.oracle.bmc.secrets.model.Base64SecretBundleContentDetails;
import com.oracle.bmc.secrets.model.SecretBundle;
import com.oracle.bmc.secrets.requests.GetSecretBundleRequest;
import com.oracle.bmc.secrets.responses.GetSecretBundleResponse;
import com.oracle.bmc.standin.CloudStandin;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class SecretsClient extends BaseSyncClient {

    public static Builder builder() {
        return new Builder();
    }

    /** The text of the file's secret, Base64 encoded */
    public GetSecretBundleResponse getSecretBundle(GetSecretBundleRequest request) {
        String text = CloudStandin.find("secrets", request.getSecretId()).asText();
        return new GetSecretBundleResponse(new SecretBundle(new Base64SecretBundleContentDetails(
                Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)))));
    }

    public static final class Builder extends RegionalClientBuilder<Builder, SecretsClient> {
        /**
         * Ignores the authentication provider, unlike the SDK's builder, whose client signs its
         * calls with it.
         */
        @Override
        public SecretsClient build(BasicAuthenticationDetailsProvider authenticationDetailsProvider) {
            return new SecretsClient();
        }
    }
}
