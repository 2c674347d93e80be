/*
 * Defines the GLOBAL option type, which holds a single feedback option whose set and show actions
 * are delegated to the handlers in Handlers.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.settings.global;

import oracle.dbtools.raptor.newscriptrunner.util.parser.Factory;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Option;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;

public class GlobalOptions {
    // Note: create an enum (name of setting) for created experimental Settings...
    private enum GlobalId implements Id {GLOBAL, FEEDBACK}

    /**
     * Answers to abbreviations from feed through feedbac and declares an Integer data type; set
     * and show are routed to SetFeedBack through Handlers.
     */
    private static final Option<String> FEEDBACK =
            Factory.option(GlobalId.FEEDBACK)
                    .abbrevs("feedbac", "feedba", "feedb", "feed")
                    .dataType(Integer.class)
                    .onSet(Handlers.SET_FEEDBACK_HANDLER)
                    .onShow(Handlers.SHOW_FEEDBACK_HANDLER)
                    .build();

    public static Type createType() {
        return Factory.type(GlobalId.GLOBAL)
                .add(FEEDBACK)
                .build();
    }
}
