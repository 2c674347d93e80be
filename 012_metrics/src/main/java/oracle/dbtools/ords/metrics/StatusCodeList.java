package oracle.dbtools.ords.metrics;

import java.util.Arrays;

/**
 * The HTTP status codes to report; none listed means all.
 */
public class StatusCodeList {
    private final int[] codes;

    public StatusCodeList(int... codes) {
        // Copied, so later changes to the caller's array leave the list alone.
        this.codes = codes.clone();
    }

    public boolean contain(int code) {
        return codes.length == 0 || Arrays.stream(codes).anyMatch(c -> c == code);
    }
}
