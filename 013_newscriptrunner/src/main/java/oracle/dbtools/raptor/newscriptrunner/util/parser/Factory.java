package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.raptor.newscriptrunner.util.transformer.Transformer;

/**
 * Builds types, options and grammars.
 */
public final class Factory {
    private Factory() {
    }

    public static <T> OptionBuilder<T> option(Id id) {
        return new OptionBuilder<>(id);
    }

    public static TypeBuilder type(Id id) {
        return new TypeBuilder(id);
    }

    public static GrammarBuilder grammar() {
        return new GrammarBuilder();
    }

    public static RuleBuilder rule(Id id) {
        return new RuleBuilder(id);
    }

    /** The rule of that id in the same grammar. */
    public static ExpressionBuilder ref(Id id) {
        // The rule is looked up at match time, so a rule may refer to itself or to a rule added
        // later; an id with no rule in the grammar throws IllegalStateException only when this is
        // matched.
        return (match, pos, next) -> match.grammar.rule(id).match(match, pos, next);
    }

    public static WordBuilder word(String name) {
        return new WordBuilder(name);
    }

    /** A value kept as typed. */
    public static VarBuilder var(String name) {
        return new VarBuilder(name);
    }

    /** A value converted by the transformer. */
    public static VarBuilder var(String name, Transformer<String, ?> transformer) {
        return new VarBuilder(name).transformer(transformer);
    }

    /** The first alternative that matches; its value is the alternative's value. */
    public static ExpressionBuilder choice(ExpressionBuilder... alternatives) {
        return (match, pos, next) -> {
            for (ExpressionBuilder alternative : alternatives) {
                if (alternative.match(match, pos, next)) {
                    return true;
                }
            }
            // This always returns false. With no alternatives it records the token as unexpected;
            // otherwise each alternative has already recorded its own failure.
            return alternatives.length == 0 && match.unexpected(pos);
        };
    }

    /** One or more repetitions, as many as possible; its value is the list of their values. */
    public static ExpressionBuilder plus(ExpressionBuilder expression) {
        return (match, pos, next) -> plus(expression, match, pos, new ArrayList<>(), next);
    }

    /** The expressions one after another; its value is the list of their values. */
    public static ExpressionBuilder seq(ExpressionBuilder... expressions) {
        return (match, pos, next) -> seq(expressions, 0, match, pos, new ArrayList<>(), next);
    }

    private static boolean plus(ExpressionBuilder expression, Match match, int pos, List<Object> values,
                                Match.Next next) {
        return expression.match(match, pos, (end, value) -> {
            values.add(value);
            // Longer repetitions are tried first, then shorter ones on backtracking. A repetition
            // that consumed nothing stops the recursion, which would otherwise never end.
            boolean accepted = end > pos && plus(expression, match, end, values, next)
                    || next.accept(end, new ArrayList<>(values));
            // Removing the value undoes the add, so a sibling path sees only its own values.
            values.remove(values.size() - 1);
            return accepted;
        });
    }

    private static boolean seq(ExpressionBuilder[] expressions, int i, Match match, int pos, List<Object> values,
                               Match.Next next) {
        if (i == expressions.length) {
            // A copy is passed on because the shared list keeps changing as matching backtracks.
            return next.accept(pos, new ArrayList<>(values));
        }
        return expressions[i].match(match, pos, (end, value) -> {
            values.add(value);
            boolean accepted = seq(expressions, i + 1, match, end, values, next);
            values.remove(values.size() - 1);
            return accepted;
        });
    }
}
