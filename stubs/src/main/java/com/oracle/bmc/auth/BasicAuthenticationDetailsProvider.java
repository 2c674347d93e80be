// Stand-in for the cloud SDK's authentication: the stand-in clients ask for no credentials.
package com.oracle.bmc.auth;

/**
 * No methods are declared here; the SDK's interface declares getKeyId and getPrivateKey.
 */
public interface BasicAuthenticationDetailsProvider {
}
