package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.List;
import java.util.Optional;

/**
 * A keyword: matches its name or an abbreviation, ignoring case; its value is its name.
 */
public final class WordBuilder implements ExpressionBuilder, NamedItem {
    private final String name;
    private List<String> abbrevs = List.of();
    private String helpId;

    WordBuilder(String name) {
        this.name = name;
    }

    /** The word has its own help text, with its name as id. */
    public WordBuilder helpId() {
        this.helpId = name;
        return this;
    }

    public WordBuilder abbrevs(String... abbrevs) {
        this.abbrevs = List.of(abbrevs);
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Synonyms getSynonyms() {
        return new Synonyms(name, abbrevs);
    }

    @Override
    public Optional<String> getHelpId() {
        return Optional.ofNullable(helpId);
    }

    @Override
    public boolean match(Match match, int pos, Match.Next next) {
        String token = match.token(pos);
        if (token == null || !getSynonyms().matches(token)) {
            // Past the end of the tokens, this is reported as the end of input.
            return match.unexpected(pos);
        }
        // The value is always the name, even when an abbreviation or another case was typed.
        return next.accept(pos + 1, name);
    }
}
