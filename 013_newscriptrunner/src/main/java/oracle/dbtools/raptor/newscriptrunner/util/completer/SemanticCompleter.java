package oracle.dbtools.raptor.newscriptrunner.util.completer;

import java.util.List;
import java.util.Map;

import oracle.dbtools.app.CompletionItem;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Offers the values that may be typed for a grammar variable.
 */
public interface SemanticCompleter {
    /**
     * @param prefix what has been typed of the value
     * @param transformedOptionsMap the values of the command's other options
     */
    List<CompletionItem> complete(String prefix, ScriptRunnerContext ctx, Map<String, Object> transformedOptionsMap);
}
