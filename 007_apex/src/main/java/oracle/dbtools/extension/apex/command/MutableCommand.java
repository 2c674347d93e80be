package oracle.dbtools.extension.apex.command;

import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;

/**
 * A parsed APEX command as its handler reads it: the sub-command's type and the option values.
 */
public class MutableCommand {
    private final ParsedCommand parsed;

    public MutableCommand(ParsedCommand parsed) {
        this.parsed = parsed;
    }

    /** The sub-command, e.g. the type whose id is {@link ApexOptions.Symbol#IMPORT}. */
    public Type getType() {
        return parsed.getType();
    }

    /** A String, a BigDecimal for the ids, or null when the option was not given. */
    public Object getOptionValue(Id id) {
        return parsed.getOptionValue(id);
    }

    public boolean isFlagSet(Id id) {
        // Absent or not Boolean.TRUE counts as not set.
        return Boolean.TRUE.equals(parsed.getOptionValue(id));
    }
}
