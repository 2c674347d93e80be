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
 * SET declines: the value word is handed to {@link SetFeedBack} as {@code prop_file_string}. Also
 * {@code SET name value [name value ...]} of FEED[BACK], DEF[INE] and VER[IFY], as scripts begin and
 * end: DEFINE and VERIFY are taken and change nothing, as the runner has no substitution variables.
 */
public class ClassicSetCommand extends CommandListener {
    /**
     * The whole line must match. FEED through FEEDBACK are accepted; e.g. "set feedb 10 sql_id"
     * hands "10" to SetFeedBack.
     */
    private static final Pattern FEEDBACK =
            Pattern.compile("(?i)\\s*set\\s+feed(?:b(?:a(?:c(?:k)?)?)?)?\\s+(\\S+)(\\s+sql_id)?\\s*");
    /**
     * One or more name-value pairs, each name an accepted abbreviation and each value a single
     * word.
     */
    private static final Pattern SETTINGS = Pattern.compile("(?i)\\s*set(\\s+(feed(b(a(ck?)?)?)?|def(i(ne?)?)?|ver(i(fy?)?)?)\\s+\\S+)+\\s*");
    private static final SetFeedBack SET_FEEDBACK = new SetFeedBack();

    @Override
    public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    }

    @Override
    public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        // The FEEDBACK form is tried first, so a lone FEEDBACK line returns SetFeedBack's own
        // answer.
        Matcher m = FEEDBACK.matcher(cmd.getSql());
        if (m.matches()) {
            cmd.setProperty("prop_file_string", m.group(1));
            return SET_FEEDBACK.handleEvent(conn, ctx, cmd);
        }
        if (!SETTINGS.matcher(cmd.getSql()).matches()) {
            return false;
        }
        // words[0] is "set". The pattern guarantees names at odd indexes each followed by a value,
        // so words[i + 1] exists. FEEDBACK pairs are applied in line order.
        String[] words = cmd.getSql().trim().split("\\s+");
        for (int i = 1; i < words.length; i += 2) {
            if (words[i].toLowerCase().startsWith("feed")) {
                cmd.setProperty("prop_file_string", words[i + 1]);
                SET_FEEDBACK.handleEvent(conn, ctx, cmd);
            }
        }
        return true;
    }

    @Override
    public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    }
}
