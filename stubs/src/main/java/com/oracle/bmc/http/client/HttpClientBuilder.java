// Stand-in for the cloud SDK's HTTP client builder.
package com.oracle.bmc.http.client;

public interface HttpClientBuilder {
    <T> HttpClientBuilder property(ClientProperty<T> property, T value);
}
