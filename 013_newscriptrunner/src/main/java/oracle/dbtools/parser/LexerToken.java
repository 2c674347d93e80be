package oracle.dbtools.parser;

/**
 * One token of a statement's text.
 */
public class LexerToken {
    public final String content;

    /**
     * Only code in this package, such as Lexer, creates tokens.
     */
    LexerToken(String content) {
        this.content = content;
    }
}
