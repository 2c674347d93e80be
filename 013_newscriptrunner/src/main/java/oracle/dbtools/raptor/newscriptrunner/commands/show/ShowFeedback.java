/*
 * Turns the context's numeric feedback value into the stored feedback command through
 * StoreRegistry.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.show;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.IStoreCommand;
import oracle.dbtools.raptor.newscriptrunner.commands.StoreRegistry;
import oracle.dbtools.raptor.newscriptrunner.restricted.Restricted;

@Restricted(level = Restricted.Level.NONE)
public class ShowFeedback  implements IStoreCommand {

  @Override
  public String getStoreCommand(ScriptRunnerContext ctx) {
    // Negative values are codes, not counts: -1 stores "1", -3 stores "ONLY", and both -2 and 0
    // store "OFF"; any other number, such as 5, is stored as its own text.
    int feedback = ctx.getFeedback();
    if (feedback == -1) {
      return StoreRegistry.getCommand("feedback", "1");
    }
    if (feedback == -3) {
      return StoreRegistry.getCommand("feedback", "ONLY");
    }
    if (feedback == -2) {
      return StoreRegistry.getCommand("feedback", "OFF");
    }
    if (feedback == 0) {
      return StoreRegistry.getCommand("feedback", "OFF");
    }
    return StoreRegistry.getCommand("feedback", String.valueOf(feedback));
  }

}
