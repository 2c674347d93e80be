/*
 * Describes a named value in a grammar: match reads the token at the given position and runs it
 * through the transformer that VarImpl reports. It then hands the result, with the next position,
 * to the continuation. VarImpl serves the builder's name as id, name and only synonym, and serves
 * its help id too.
 */
package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.Optional;

import oracle.dbtools.raptor.newscriptrunner.commands.Messages;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.Transformer;

/**
 * A value: matches one token that its transformer takes; its value is the transformed token.
 */
public final class VarBuilder extends AttributeBuilder<VarBuilder> implements ExpressionBuilder {
    private final String name;
    /**
     * Null until helpId is called, and VarImpl turns null into an empty Optional.
     */
    private String helpId;

    VarBuilder(String name) {
        this.name = name;
    }

    /** The value has its own help text, with its name as id. */
    public VarBuilder helpId() {
        this.helpId = name;
        return this;
    }

    @Override
    public boolean match(Match match, int pos, Match.Next next) {
        String token = match.token(pos);
        if (token == null) {
            return match.fail(pos, Messages.format("PARSER_MISSING", name));
        }
        // A new VarImpl on each match reads the builder's current attribute settings. When it has
        // no transformer, the raw token itself becomes the value.
        Transformer<String, Object> transformer = new VarImpl(this).getTransformer();
        Object value;
        try {
            value = transformer == null ? token : transformer.transform(token, match, match.environment);
        } catch (RuntimeException e) {
            return match.fail(pos, Messages.format("PARSER_INVALID", token, name));
        }
        return next.accept(pos + 1, value);
    }

    private static final class VarImpl extends AttributeImpl<Object> {
        private final VarBuilder builder;

        VarImpl(VarBuilder builder) {
            super(builder);
            this.builder = builder;
        }

        @Override
        public Id getId() {
            return () -> builder.name;
        }

        @Override
        public String getName() {
            return builder.name;
        }

        @Override
        public Synonyms getSynonyms() {
            return new Synonyms(builder.name, java.util.List.of());
        }

        @Override
        public Optional<String> getHelpId() {
            return Optional.ofNullable(builder.helpId);
        }
    }
}
