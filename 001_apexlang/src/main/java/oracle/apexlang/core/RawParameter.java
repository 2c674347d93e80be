package oracle.apexlang.core;

import org.antlr.v4.runtime.Token;

/**
 * RawParameter
 */
public class RawParameter {
    private final String key;
    private final String value;
    private final String groupName;

    private final Integer line;
    private final Integer column;
    private final Integer start;
    private final Integer end;
    private final boolean isArray;

    private final Token token;

    /**
     * @param key 
     * @param value 
     * @param groupName
     * @param token 
     * @param isArray flag
     */
    public RawParameter(String key, String value, String groupName, Token token, boolean isArray) {
        this.key = key;
        this.value = value;
        this.groupName = groupName;

        this.line = token.getLine();
        // Zero-based position of the token within its line, as given by ANTLR.
        this.column = token.getCharPositionInLine();
        this.start = token.getStartIndex();
        // Stop index is inclusive of the last character, as ANTLR reports it.
        this.end = token.getStopIndex();

        this.isArray = isArray;
        this.token = token;
    }

    /**
     * @return isArray flag
     */
    public boolean isArray() {
        return isArray;
    }

    /**
     * @return group name
     */
    public String getGroupName() {
        return groupName;
    }

    /**
     * @return key
     */
    public String getKey() {
        return key;
    }

    /**
     * @return value
     */
    public String getValue() {
        return value;
    }

    /**
     * @return column
     */
    public Integer getColumn() {
        return column;
    }

    /**
     * @return end index
     */
    public Integer getEnd() {
        return end;
    }

    /**
     * @return line
     */
    public Integer getLine() {
        return line;
    }

    /**
     * @return start index
     */
    public Integer getStart() {
        return start;
    }

    /**
     * @return token
     */
    public Token getToken() {
        return token;
    }
}
