package oracle.dbtools.raptor.newscriptrunner.util.help;

import java.util.List;
import java.util.Locale;

/**
 * A page whose text is assembled by {@link #getRawPage}.
 */
public abstract class AbstractPageAssembler implements PageAssembler {
    protected AbstractPageAssembler() {
    }

    @Override
    public String getPage(Locale locale, HelpStrings helpStrings) {
        // Pages shown this way are never sorted and list no related topics.
        return getRawPage(false, locale, helpStrings, List.of());
    }

    /**
     * @param alphaSort whether listed items are to be sorted by name
     * @param moreHelpTopics related topics the page may list
     */
    protected abstract String getRawPage(boolean alphaSort, Locale locale, HelpStrings helpStrings,
                                         List<String> moreHelpTopics);
}
