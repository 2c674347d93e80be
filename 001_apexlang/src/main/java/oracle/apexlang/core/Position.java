package oracle.apexlang.core;

/**
 * A line and column in a source file.
 */
public class Position {
    private final int line;
    private final int column;

    /**
     * Kept as given; reference locations give lines counted from 1.
     */
    public Position(int line, int column) {
        this.line = line;
        this.column = column;
    }

    public int getLine() {
        return line;
    }

    public int getColumn() {
        return column;
    }
}
