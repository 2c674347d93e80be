package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * The name of an item and its abbreviations, in the order given.
 */
public final class Synonyms {
    private final String name;
    private final List<String> abbrevs;

    public Synonyms(String name, List<String> abbrevs) {
        this.name = name;
        // The copy means later changes to the caller's list do not show here.
        this.abbrevs = List.copyOf(abbrevs);
    }

    /** The name followed by the abbreviations. */
    public List<String> get() {
        // A new list on each call, so callers may change it.
        List<String> all = new ArrayList<>(abbrevs.size() + 1);
        all.add(name);
        all.addAll(abbrevs);
        return all;
    }

    public List<String> getAbbrevs() {
        return abbrevs;
    }

    /** Whether the text is the name or an abbreviation, ignoring case. */
    boolean matches(String text) {
        // The text must not be null; the name is always among the candidates.
        return get().stream().anyMatch(text::equalsIgnoreCase);
    }
}
