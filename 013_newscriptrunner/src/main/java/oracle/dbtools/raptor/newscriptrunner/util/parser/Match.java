package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.List;

import oracle.dbtools.raptor.newscriptrunner.commands.Messages;
import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.TransformContext;

/**
 * The state of one parse: the argument tokens, the grammar and the farthest failure seen.
 */
public final class Match implements TransformContext {
    final List<String> tokens;
    final Grammar grammar;
    final Environment environment;
    /**
     * Starts at -1 so that a first failure at position 0 is still recorded.
     */
    private int farthest = -1;
    private String error;

    Match(List<String> tokens, Grammar grammar, Environment environment) {
        this.tokens = tokens;
        this.grammar = grammar;
        this.environment = environment;
    }

    /** The token at pos, or null past the end. */
    String token(int pos) {
        return pos < tokens.size() ? tokens.get(pos) : null;
    }

    /** Records why matching stopped at pos; the first reason at the farthest position is kept. */
    boolean fail(int pos, String reason) {
        // The comparison is strict, so a later failure at the same position keeps the earlier
        // reason.
        if (pos > farthest) {
            farthest = pos;
            error = reason;
        }
        // Always false, so a matcher can return this call as its own result.
        return false;
    }

    /** Records that the token at pos was not expected there. */
    boolean unexpected(int pos) {
        // Past the end of the tokens, the reason is the end of input rather than a token.
        return fail(pos, token(pos) == null ? Messages.getString("PARSER_END")
                : Messages.format("PARSER_UNEXPECTED", token(pos)));
    }

    String error() {
        return error;
    }

    /** Receives a match: the position after it and its value. */
    @FunctionalInterface
    public interface Next {
        boolean accept(int pos, Object value);
    }
}
