package oracle.dbtools.raptor.newscriptrunner.util.help;

import java.util.Locale;

/**
 * One help page, found by its path.
 */
public interface PageAssembler {
    /** The page's text, words to highlight marked as {@code $word$}. */
    String getPage(Locale locale, HelpStrings helpStrings);

    /** The command name and topic of the page, e.g. "SETGLOBAL.FEEDBACK". */
    String getPagePath();
}
