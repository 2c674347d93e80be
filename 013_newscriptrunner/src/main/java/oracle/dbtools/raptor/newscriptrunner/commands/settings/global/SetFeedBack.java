/*
 * Implements the feedback setting. handleEvent hands a command's value text to handleSetFeedback,
 * which stores a numeric code in both the script context and the Settings service at
 * global.feedback, while handleShowFeedback reads the code back from the context alone. The codes
 * are -1 for ON, -3 for ONLY, -2 for OFF, and 0 to 50000 for a row count. A separate feedback
 * namespace holds a boolean SQL_ID flag that writes straight to the context.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.settings.global;

import java.sql.Connection;
import java.text.MessageFormat;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.Messages;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.EventsHandler;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.NameSpace;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.SettingPath;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.Settings;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.SettingsContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Factory;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Option;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;

public class SetFeedBack extends CommandListener implements Settings.Feature {
    /**
     * Lowercase suffix tested against the end of the lowercased original command text.
     */
    private final static String SQL_ID = "sql_id";


    @Override
    public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    }

    @Override
    public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    }

    /**
     * Does nothing when the command carries no prop_file_string property, and returns true in
     * every case, even when the value was rejected.
     */
    @Override
    public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        String feedString = (String) cmd.getProperty("prop_file_string");
        if (feedString != null) {

            SettingsContext settingContext = SettingsContext.of(conn, ctx, cmd);
            handleSetFeedback(settingContext, feedString);

            // Any set that does not end in sql_id turns SQL_ID reporting off: set feedback 5
            // sql_id gives true, while set feedback 5 gives false.
            if (cmd.getSQLOrig().toLowerCase().endsWith(SQL_ID)) {
                ctx.setFeedbackSQLID(true);
            } else {
                ctx.setFeedbackSQLID(false);
            }
        }

        return true;
    }

    /**
     * Applies a feedback value: ON (-1), ONLY (-3), OFF or 0 (-2), or a row
     * count between 0 and 50000. Returns false if the value is rejected.
     */
    public static boolean handleSetFeedback(SettingsContext settingsContext, Object value) {
        ScriptRunnerContext ctx = settingsContext.getScriptRunnerContext();
        Settings settings = ctx.getService(Settings.class);
        SettingPath feedbackPath = SettingPath.of("global", "feedback");

        // Keywords are matched case-insensitively before any number parse, so the text 0 lands in
        // the OFF branch and is stored as -2, not 0.
        if (value.toString().equalsIgnoreCase("on")) {
            ctx.setFeedback(-1);
            settings.setValue(feedbackPath, -1);
        } else if (value.toString().equalsIgnoreCase("only")) {
            ctx.setFeedback(-3);
            settings.setValue(feedbackPath, -3);
        } else if (value.toString().equalsIgnoreCase("off") || value.toString().equalsIgnoreCase("0")) {
            ctx.setFeedback(-2);
            settings.setValue(feedbackPath, -2);
        } else {
            try {
                // Non-numeric text or a number beyond int range throws here and gets the
                // invalid-value message, not the range message.
                int feedInt = Integer.parseInt(value.toString());
                // Negative text such as -1 parses, but it falls outside the range and gets the
                // range message rather than meaning ON; 50000 is accepted and 50001 is not.
                if (feedInt >= 0 && feedInt <= 50000) {
                    ctx.setFeedback(feedInt);
                    settings.setValue(feedbackPath, feedInt);
                } else {
                    ctx.writeln(MessageFormat.format(Messages.getString("SetFeedback.invalidRange"), feedInt));
                    return false;
                }
            } catch (Exception e) {
                ctx.writeln(Messages.getString("SetFeedback.invalidValue"));
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a one-line status from the context's feedback code and SQL_ID flag, writes it, and
     * always returns true; the value argument is not read.
     */
    public static boolean handleShowFeedback(SettingsContext settingsContext, Object value) {
        ScriptRunnerContext ctx = settingsContext.getScriptRunnerContext();
        int feedback = ctx.getFeedback();
        String message = "";

        if (feedback == -1) {
            message = MessageFormat.format(Messages.getString("FEEDBACKONFORN"), "FEEDBACK ON", 1);
        } else if (feedback == -3) {
            message = "feedback ONLY\n";
        } else if (feedback == -2) {
            message = "feedback OFF\n";
        } else if (feedback == 0) {
            // A stored 0 is reported as OFF and rewritten to -2 in the context, so showing the
            // setting can change it.
            ctx.setFeedback(-2);
            message = "feedback OFF\n";
        } else {
            message = MessageFormat.format(Messages.getString("FEEDBACKONFORN"), "FEEDBACK ON", feedback);
        }
        // Newlines from the branch text are stripped before the SQL_ID state is appended; for
        // example, code -2 with the flag set gives feedback OFF SQL_ID ON.
        message = MessageFormat.format("{0} SQL_ID {1}\n", message.replaceAll("\\n", ""), ctx.getFeedbackSQLID() ? "ON" : "OFF");
        ctx.write(message);

        return true;
    }


    private enum FeedbackId implements Id {FEEDBACK, SQL_ID}

    /**
     * Boolean flag defaulting to false; setting it copies the value into the context's feedback
     * SQL_ID state.
     */
    private static final Option<Boolean> SQL_ID_O =
            Factory.<Boolean>option(FeedbackId.SQL_ID)
                    .defaultValue(false)
                    .onSet(
                            EventsHandler.of()
                                    .addHandler(
                                            EventsHandler.EventType.HANDLE_EVENT, (context, value) -> {
                                                context.getScriptRunnerContext().setFeedbackSQLID((Boolean) value);
                                                return true;
                                            }
                                    )
                    )
                    .flag()
                    .build();

    /**
     * Namespace type named FEEDBACK whose only setting is the SQL_ID flag.
     */
    private static final Type FEEDBACK_TYPE =
            Factory.type(FeedbackId.FEEDBACK)
                    .add(SQL_ID_O)
                    .build();

    @Override
    public void configure(Settings.Builder builder) {
        final NameSpace nameSpace = NameSpace.builder(FEEDBACK_TYPE)
                .helpContainerFor(this)
                .build();
        builder.addNameSpace(nameSpace);
    }
}
