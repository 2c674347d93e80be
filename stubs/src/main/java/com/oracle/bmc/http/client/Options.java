// Stand-in for the cloud SDK's client options: the stand-in's response streams are in memory, so closing them automatically or not makes no difference.
package com.oracle.bmc.http.client;

public final class Options {
    private Options() {
    }

    public static void shouldAutoCloseResponseInputStream(boolean autoClose) {
    }
}
