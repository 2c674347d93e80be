package oracle.dbtools.raptor.newscriptrunner.commands;

import java.sql.Connection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.global.SetFeedBack;

/**
 * The classic {@code SET FEED[BACK] ON|OFF|ONLY|n [SQL_ID]}, for the lines the settings service's
 * SET declines: the value word is handed to {@link SetFeedBack} as {@code prop_file_string}.
 */
public class ClassicSetCommand extends CommandListener {
    private static final Pattern FEEDBACK =
            Pattern.compile("(?i)\\s*set\\s+feed(?:b(?:a(?:c(?:k)?)?)?)?\\s+(\\S+)(\\s+sql_id)?\\s*");
    private static final SetFeedBack SET_FEEDBACK = new SetFeedBack();

    @Override
    public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    }

    @Override
    public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        Matcher m = FEEDBACK.matcher(cmd.getSql());
        if (!m.matches()) {
            return false;
        }
        cmd.setProperty("prop_file_string", m.group(1));
        return SET_FEEDBACK.handleEvent(conn, ctx, cmd);
    }

    @Override
    public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    }
}
