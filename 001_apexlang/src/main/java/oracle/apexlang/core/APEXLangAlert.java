package oracle.apexlang.core;

import java.util.List;

/**
 * A message about a place in a source file: its line and column, the character range it covers
 * (end exclusive) and the suggestions that would mend it.
 */
public class APEXLangAlert {
    private final int line;
    private final int column;
    private final String msg;
    private final String offendingSymbol;
    private final Range range;
    private final String filename;
    private final List<APEXLangSuggestion> suggestions;

    public APEXLangAlert(int line, int column, String msg, int startCharIndex, String offendingSymbol, int start,
                         int end, String filename, List<APEXLangSuggestion> suggestions) {
        this.line = line;
        this.column = column;
        this.msg = msg;
        this.offendingSymbol = offendingSymbol;
        // The end is exclusive, so a one-character symbol at offset 10 gives the range 10 to 11.
        this.range = new Range(start, end);
        this.filename = filename;
        this.suggestions = suggestions;
    }

    public int getLine() {
        return line;
    }

    public int getColumn() {
        return column;
    }

    public String getMsg() {
        return msg;
    }

    public String getOffendingSymbol() {
        return offendingSymbol;
    }

    public Range getRange() {
        return range;
    }

    public String getFilename() {
        return filename;
    }

    public List<APEXLangSuggestion> getSuggestions() {
        return suggestions;
    }

    @Override
    public String toString() {
        return filename + ":" + line + ":" + column + ": " + msg;
    }
}
