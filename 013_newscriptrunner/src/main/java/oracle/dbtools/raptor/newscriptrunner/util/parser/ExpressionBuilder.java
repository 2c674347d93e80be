package oracle.dbtools.raptor.newscriptrunner.util.parser;

/**
 * A part of a grammar rule, made by {@link Factory}.
 */
@FunctionalInterface
public interface ExpressionBuilder {
    /**
     * Matches the tokens from {@code pos}; for each way it matches, hands the position after the
     * match and its value to {@code next}, and stops at the first way {@code next} accepts.
     *
     * @return whether {@code next} accepted a match
     */
    boolean match(Match match, int pos, Match.Next next);
}
