package oracle.dbtools.common.install;

import java.util.Arrays;

/**
 * Reads and compares versions of the product and its schema, such as 24.4.0.r345 or 1.0-SNAPSHOT:
 * the numbers in the text, in order.
 */
public final class VersionFormat {
    /** The numbers of a release: year, quarter, patch and the day of the build. */
    private static final int RELEASE_NUMBERS = 4;

    private VersionFormat() {
    }

    /**
     * @return true when version comes before other
     */
    public static boolean isEarlierVersion(String version, String other) {
        return new VersionNumber(numbers(version)).compareTo(new VersionNumber(numbers(other))) < 0;
    }

    /**
     * @return the numbers that name the release, without those after it (such as a build number)
     */
    public static VersionNumber getReleaseFormat(String version) {
        int[] numbers = numbers(version);
        // Keeps at most four numbers: 24.4.0.r345.1 gives 24, 4, 0, 345. A shorter version keeps
        // all of its numbers.
        return new VersionNumber(Arrays.copyOf(numbers, Math.min(RELEASE_NUMBERS, numbers.length)));
    }

    private static int[] numbers(String version) {
        // Runs of non-digits separate the numbers, and an empty leading part is dropped. A run
        // longer than nine digits keeps only its first nine, so parseInt cannot overflow.
        return Arrays.stream(version.split("\\D+")).filter(s -> !s.isEmpty())
                .mapToInt(s -> Integer.parseInt(s.length() > 9 ? s.substring(0, 9) : s)).toArray();
    }
}
