/*
 * Parses a setting's text into a whole count of milliseconds. convertTo turns that count into any
 * unit, and equals, hashCode and toString all work from it, so a duration keeps no memory of the
 * unit it was written in.
 */
package oracle.dbtools.plugin.api.conf;

import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A length of time written as a number and a unit: ms, s, m, h or d, e.g. "2s" or "5m". A number
 * alone is milliseconds.
 */
public final class TimeDuration {
    /**
     * Spaces may surround the number and the unit, and case is ignored, so " 5 M " matches with
     * group 1 "5" and group 2 "M".
     */
    private static final Pattern FORMAT = Pattern.compile("\\s*(\\d+)\\s*(ms|s|m|h|d)?\\s*", Pattern.CASE_INSENSITIVE);

    private final long millis;

    private TimeDuration(long millis) {
        this.millis = millis;
    }

    public static TimeDuration parse(String text) {
        // Null is matched as empty text, which fails the pattern and ends in the same
        // IllegalArgumentException as any other bad text.
        Matcher matcher = FORMAT.matcher(text == null ? "" : text);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Invalid time duration: " + text);
        }
        // Only digits are accepted, so there is no sign or fraction; a count beyond the long range
        // makes parseLong throw NumberFormatException.
        long amount = Long.parseLong(matcher.group(1));
        // Lowercasing lets "M" match the minutes case, so "5m" gives 5 × 60000 = 300000 ms.
        String unit = matcher.group(2) == null ? "ms" : matcher.group(2).toLowerCase();
        switch (unit) {
            case "s":
                return new TimeDuration(TimeUnit.SECONDS.toMillis(amount));
            case "m":
                return new TimeDuration(TimeUnit.MINUTES.toMillis(amount));
            case "h":
                return new TimeDuration(TimeUnit.HOURS.toMillis(amount));
            case "d":
                return new TimeDuration(TimeUnit.DAYS.toMillis(amount));
            // Both an explicit "ms" and a missing unit land here, and the count is kept as
            // milliseconds.
            default:
                return new TimeDuration(amount);
        }
    }

    public long convertTo(TimeUnit unit) {
        // TimeUnit.convert truncates, so 1500 ms converted to seconds gives 1.
        return unit.convert(millis, TimeUnit.MILLISECONDS);
    }

    @Override
    public boolean equals(Object other) {
        // Equality compares the millisecond counts only, so "2s", "2000" and "2000ms" are equal.
        return other instanceof TimeDuration && ((TimeDuration) other).millis == millis;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(millis);
    }

    @Override
    public String toString() {
        // "2s" prints as "2000ms", which parse reads back to an equal value.
        return millis + "ms";
    }
}
