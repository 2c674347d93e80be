// Stand-in for the cloud SDK's string helper.
package com.oracle.bmc.util.internal;

public final class StringUtils {
    private StringUtils() {
    }

    /**
     * @return true for null, empty or white space only
     */
    public static boolean isBlank(String text) {
        return text == null || text.isBlank();
    }
}
