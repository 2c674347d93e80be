// Stand-in for the cloud SDK's response holding a secret's content.
package com.oracle.bmc.secrets.responses;

import com.oracle.bmc.responses.BmcResponse;
import com.oracle.bmc.secrets.model.SecretBundle;

/**
 * This carries no etag or opc-request-id, unlike the SDK's response.
 */
public class GetSecretBundleResponse extends BmcResponse {
    private final SecretBundle secretBundle;

    public GetSecretBundleResponse(SecretBundle secretBundle) {
        this.secretBundle = secretBundle;
    }

    public SecretBundle getSecretBundle() {
        return secretBundle;
    }
}
