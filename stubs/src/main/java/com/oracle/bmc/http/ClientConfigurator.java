// Stand-in for the cloud SDK's HTTP client configurator.
package com.oracle.bmc.http;

import com.oracle.bmc.http.client.HttpClientBuilder;

@FunctionalInterface
public interface ClientConfigurator {
    void customizeClient(HttpClientBuilder builder);
}
