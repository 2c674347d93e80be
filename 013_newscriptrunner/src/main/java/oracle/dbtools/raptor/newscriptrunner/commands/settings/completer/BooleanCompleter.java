/*
 * Supplies completion candidates for a boolean setting value as the fixed pair true and false,
 * both typed BOOLEAN.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.settings.completer;

import java.util.List;
import java.util.Map;

import oracle.dbtools.app.CompletionItem;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.completer.SemanticCompleter;

public class BooleanCompleter implements SemanticCompleter {
    /**
     * Always offers the two boolean values as completions.
     */
    @Override
    public List<CompletionItem> complete(String prefix,
            ScriptRunnerContext ctx, Map<String, Object> transformedOptionsMap) {
        // The prefix, context and options map are not read, so the same two items come back
        // whatever has been typed.
        return List.of(
                new CompletionItem("true", CompletionItem.Type.BOOLEAN),
                new CompletionItem("false", CompletionItem.Type.BOOLEAN));
    }
}
