package oracle.apexlang.core;

/**
 * Character offsets in a source file, the end exclusive.
 */
public class Range {
    private final int start;
    private final int end;

    /**
     * Not checked: an end below the start is kept as given.
     */
    public Range(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }
}
