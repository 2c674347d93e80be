package oracle.dbtools.raptor.newscriptrunner.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.restricted.Restricted;

/**
 * The store lines of the registered {@link IStoreCommand}s.
 */
public final class StoreRegistry {
    private StoreRegistry() {
    }

    /** The line that sets {@code name} to {@code value}, e.g. "set feedback 5". */
    public static String getCommand(String name, String value) {
        // Name and value are joined exactly as given, without quoting.
        return "set " + name + " " + value;
    }

    /** The lines of every store command not restricted at the context's level. */
    public static List<String> getStoreCommands(ScriptRunnerContext ctx) {
        List<String> lines = new ArrayList<>();
        // Lines follow ServiceLoader order, and new instances are made on each call.
        for (IStoreCommand command : ServiceLoader.load(IStoreCommand.class)) {
            // Only an annotation on the implementation class itself counts; unannotated commands
            // are always stored.
            Restricted restricted = command.getClass().getAnnotation(Restricted.class);
            if (restricted == null || !ctx.getRestrictedLevel().isRestricted(restricted.level())) {
                lines.add(command.getStoreCommand(ctx));
            }
        }
        return lines;
    }
}
