package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a {@link Grammar}; the first rule added is the start rule.
 */
public final class GrammarBuilder extends AttributeBuilder<GrammarBuilder> {
    final List<RuleBuilder> rules = new ArrayList<>();

    GrammarBuilder() {
    }

    public GrammarBuilder add(RuleBuilder rule) {
        // Rules keep the order in which they were added; the first gives the grammar its start
        // rule and its name.
        rules.add(rule);
        return this;
    }

    public Grammar build() {
        return new Grammar(this);
    }
}
