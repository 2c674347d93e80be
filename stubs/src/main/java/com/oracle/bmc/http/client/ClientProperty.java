// Stand-in for the cloud SDK's HTTP client property key.
package com.oracle.bmc.http.client;

/**
 * @param <T> the type of the property's value
 */
public final class ClientProperty<T> {
    private final String name;

    ClientProperty(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
