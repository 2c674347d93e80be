package oracle.dbtools.common.utils;

import java.util.Arrays;

/**
 * A dotted version such as "25.1" or "24.2.0", compared part by part as numbers; a missing part
 * counts as 0, so "25.1" equals "25.1.0". Whatever follows the leading digits and dots is ignored.
 */
public class Version implements Comparable<Version> {
    private final int[] parts;

    public Version(String version) {
        // Keeps only the leading digits and dots, e.g. " 24.2.0-beta" gives "24.2.0". Text that
        // does not start with a digit is left whole and fails the next check.
        String digits = version.trim().replaceFirst("^([0-9]+(\\.[0-9]+)*).*$", "$1");
        // Without leading digits, parts is empty and so compares equal to "0". A part too large
        // for an int throws NumberFormatException.
        parts = digits.matches("[0-9.]+") ? Arrays.stream(digits.split("\\.")).mapToInt(Integer::parseInt).toArray()
                : new int[0];
    }

    @Override
    public int compareTo(Version other) {
        // E.g. 25.1 against 25.1.3: the third parts are 0 and 3, so the result is negative.
        for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
            int a = i < parts.length ? parts[i] : 0;
            int b = i < other.parts.length ? other.parts[i] : 0;
            if (a != b) {
                return Integer.compare(a, b);
            }
        }
        return 0;
    }
}
