/*
 * Holds the numbers of a version and orders versions by comparing them one position at a time.
 * Missing trailing numbers count as 0, so equals and hashCode agree with compareTo: 24.4 and
 * 24.4.0 are equal and hash alike.
 */
package oracle.dbtools.common.install;

import java.util.Arrays;

/**
 * The numbers of a version, such as 24, 4, 0, 345 for 24.4.0.r345; versions compare number by
 * number, a missing number counting as 0.
 */
public final class VersionNumber implements Comparable<VersionNumber> {
    private final int[] numbers;

    VersionNumber(int[] numbers) {
        this.numbers = numbers;
    }

    @Override
    public int compareTo(VersionNumber other) {
        // The loop runs to the longer length, and number(i) pads the shorter array with 0. For
        // example, [24,4] against [24,4,1] compares 0 with 1 and returns a negative value.
        for (int i = 0; i < Math.max(numbers.length, other.numbers.length); i++) {
            int c = Integer.compare(number(i), other.number(i));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private int number(int i) {
        return i < numbers.length ? numbers[i] : 0;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof VersionNumber && compareTo((VersionNumber) other) == 0;
    }

    @Override
    public int hashCode() {
        int last = numbers.length;
        // Trailing zeros are dropped before hashing, so [24,4,0] and [24,4] give the same hash.
        while (last > 0 && numbers[last - 1] == 0) {
            last--;
        }
        return Arrays.hashCode(Arrays.copyOf(numbers, last));
    }

    @Override
    public String toString() {
        return Arrays.toString(numbers);
    }
}
