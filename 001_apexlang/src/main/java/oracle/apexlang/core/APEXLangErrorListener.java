package oracle.apexlang.core;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.Lexer;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.Token;

/**
 * Collects the lexer's and parser's errors of one file as SYNTAX errors.
 */
public class APEXLangErrorListener extends BaseErrorListener {
    private final String filename;
    /**
     * One list per listener, so a listener reused across files would mix their errors.
     */
    private final List<APEXLangSyntaxError> errors = new ArrayList<>();

    public APEXLangErrorListener(String filename) {
        this.filename = filename;
    }

    public List<APEXLangSyntaxError> getErrors() {
        return errors;
    }

    @Override
    public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int charPositionInLine,
                            String msg, RecognitionException e) {
        int start;
        int end;
        String symbol;
        if (offendingSymbol instanceof Token) {
            Token token = (Token) offendingSymbol;
            start = token.getStartIndex();
            // An end of file token has a stop index before its start.
            end = Math.max(start, token.getStopIndex() + 1);
            symbol = token.getText();
        } else {
            // The lexer gives no token: the error covers the text it could not match.
            start = recognizer instanceof Lexer ? ((Lexer) recognizer)._tokenStartCharIndex : 0;
            // The lexer's input index stands past the unmatched text, so the range runs from the
            // token start up to it. A parser error without a token gets an empty range at 0.
            end = recognizer instanceof Lexer ? ((Lexer) recognizer).getInputStream().index() : start;
            symbol = "";
        }
        // start also serves as the start char index; syntax errors carry no suggestions.
        errors.add(new APEXLangSyntaxError(line, charPositionInLine, msg, start, symbol, start, end, filename,
                APEXLangSyntaxError.ErrorType.SYNTAX, null));
    }
}
