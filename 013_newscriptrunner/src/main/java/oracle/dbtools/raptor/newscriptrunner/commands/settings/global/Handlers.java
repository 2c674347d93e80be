/*
 * Holds the event handlers wired into the global feedback option, each binding HANDLE_EVENT to a
 * static method of SetFeedBack.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.settings.global;

import oracle.dbtools.raptor.newscriptrunner.commands.settings.EventsHandler;

public class Handlers {
    /**
     * Not instantiable; only the constants are used.
     */
    private Handlers() { }

    public static final EventsHandler SET_FEEDBACK_HANDLER =
            EventsHandler.of()
                    .addHandler(EventsHandler.EventType.HANDLE_EVENT, SetFeedBack::handleSetFeedback);

    public static final EventsHandler SHOW_FEEDBACK_HANDLER =
            EventsHandler.of()
                    .addHandler(EventsHandler.EventType.HANDLE_EVENT, SetFeedBack::handleShowFeedback);
}
