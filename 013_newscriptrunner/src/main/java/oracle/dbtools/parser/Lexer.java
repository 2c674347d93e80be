/*
 * Tokenizes text by finding each successive TOKEN match, which skips whitespace, and wrapping
 * every match in a LexerToken, in order.
 */
package oracle.dbtools.parser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits statement text into tokens: quoted strings, identifiers, numbers and single symbols.
 */
public final class Lexer {
    /**
     * Alternatives: quoted strings ('' escapes), identifiers, numbers, else one non-space
     * character; closing quotes are optional, so unterminated strings still tokenize.
     */
    private static final Pattern TOKEN = Pattern.compile(
            "'(?:[^']|'')*'?|\"[^\"]*\"?|[\\p{L}_][\\p{L}\\d_$#]*|\\d+(?:\\.\\d+)?|\\S");

    private Lexer() {
    }

    public static List<LexerToken> parse(String text) {
        List<LexerToken> tokens = new ArrayList<>();
        Matcher m = TOKEN.matcher(text);
        while (m.find()) {
            tokens.add(new LexerToken(m.group()));
        }
        return tokens;
    }
}
