package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * A named grammar rule: {@code id = expression}. A flattened rule splices nested lists into its
 * value's one list.
 */
public final class RuleBuilder {
    private final Id id;
    private boolean flattened;
    private String helpId;
    private ExpressionBuilder expression;

    RuleBuilder(Id id) {
        this.id = id;
    }

    public RuleBuilder flattened() {
        this.flattened = true;
        return this;
    }

    /** The rule has its own help text, with its id's name as id. */
    public RuleBuilder helpId() {
        // The help id is the id's name.
        this.helpId = id.name();
        return this;
    }

    public RuleBuilder eq(ExpressionBuilder expression) {
        // A later call replaces the earlier expression; eq must be called before the rule is
        // matched.
        this.expression = expression;
        return this;
    }

    Id getId() {
        return id;
    }

    Optional<String> getHelpId() {
        return Optional.ofNullable(helpId);
    }

    boolean match(Match match, int pos, Match.Next next) {
        // Flattening is applied to every match handed on, not only to the final one.
        return expression.match(match, pos, (end, value) -> next.accept(end, flattened ? flatten(value) : value));
    }

    /**
     * Builds new lists and leaves the given value unchanged. Example: [[a, [b]], c] becomes [a, b,
     * c]; a value that is not a list is returned as it is.
     */
    private static Object flatten(Object value) {
        if (!(value instanceof List)) {
            return value;
        }
        List<Object> flat = new ArrayList<>();
        for (Object item : (List<?>) value) {
            Object inner = flatten(item);
            if (inner instanceof List) {
                flat.addAll((List<?>) inner);
            } else {
                flat.add(inner);
            }
        }
        return flat;
    }
}
