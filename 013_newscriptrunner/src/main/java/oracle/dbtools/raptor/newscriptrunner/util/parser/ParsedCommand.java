package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.Map;

/**
 * The result of parsing a command: its type, the value of its grammar and its option values.
 */
public final class ParsedCommand {
    private final Type type;
    private final Object grammarValue;
    private final Map<Id, Object> optionValues;

    ParsedCommand(Type type, Object grammarValue, Map<Id, Object> optionValues) {
        this.type = type;
        this.grammarValue = grammarValue;
        // The map is kept as given, not copied.
        this.optionValues = optionValues;
    }

    public Type getType() {
        return type;
    }

    /** The start rule's value; null when the command has no arguments. */
    public Object getGrammarValue() {
        return grammarValue;
    }

    /** The option's value as given, else its default. */
    public Object getOptionValue(Id id) {
        // Null for an id that is not one of the type's options, or for an option with no value and
        // no default.
        return optionValues.get(id);
    }
}
