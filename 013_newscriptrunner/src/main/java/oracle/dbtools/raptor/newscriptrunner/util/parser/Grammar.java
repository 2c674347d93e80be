package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * The rules of a command's arguments, named after its start rule. A required grammar needs at
 * least one argument; the value of a parse is the start rule's value.
 */
public final class Grammar extends AttributeBuilder.AttributeImpl<Object> {
    private final Map<Id, RuleBuilder> rules = new LinkedHashMap<>();
    private final RuleBuilder start;

    Grammar(GrammarBuilder builder) {
        super(builder);
        // With a duplicate id, ref finds the later rule, but the start rule is still the first one
        // added.
        builder.rules.forEach(rule -> rules.put(rule.getId(), rule));
        // A grammar needs at least one rule; with none, get(0) throws IndexOutOfBoundsException.
        this.start = builder.rules.get(0);
    }

    RuleBuilder rule(Id id) {
        RuleBuilder rule = rules.get(id);
        if (rule == null) {
            throw new IllegalStateException("no rule " + id.name());
        }
        return rule;
    }

    RuleBuilder start() {
        return start;
    }

    @Override
    public Id getId() {
        return start.getId();
    }

    @Override
    public String getName() {
        return start.getId().name();
    }

    @Override
    public Synonyms getSynonyms() {
        return new Synonyms(getName(), java.util.List.of());
    }

    @Override
    public Optional<String> getHelpId() {
        return start.getHelpId();
    }
}
