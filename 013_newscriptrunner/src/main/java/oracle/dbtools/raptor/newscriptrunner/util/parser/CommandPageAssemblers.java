package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import oracle.dbtools.raptor.newscriptrunner.util.help.AbstractPageAssembler;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpStrings;
import oracle.dbtools.raptor.newscriptrunner.util.help.PageAssembler;

/**
 * One help page for a command type and one for each of its nested types: the help text whose id
 * is the page path (e.g. "APEX" or "APEXIMPORT"), or the type's name, followed by its options.
 */
public final class CommandPageAssemblers implements Iterable<PageAssembler> {
    private final List<PageAssembler> pages = new ArrayList<>();

    public CommandPageAssemblers(Type type) {
        // The root type has no parent path, so its path is its own name.
        add("", type);
    }

    private void add(String parentPath, Type type) {
        // Names are joined without a separator, e.g. APEX then APEXIMPORT.
        String path = parentPath + type.getName().toUpperCase();
        pages.add(new AbstractPageAssembler() {
            @Override
            protected String getRawPage(boolean alphaSort, Locale locale, HelpStrings helpStrings,
                                        List<String> moreHelpTopics) {
                // The heading is the help text for the path, or else the type's name. Each option
                // follows on its own tab-indented line, marked $-name$ for highlighting.
                StringBuilder page = new StringBuilder(helpStrings.get(path).orElse(type.getName()));
                type.getOptions().forEach(option -> page.append("\n\t$-").append(option.getName()).append('$'));
                return page.toString();
            }

            @Override
            public String getPagePath() {
                return path;
            }
        });
        // Nested types are added depth-first after their parent, so a parent's page comes before
        // its children's.
        type.getNestedTypes().forEach(nested -> add(path, nested));
    }

    @Override
    public Iterator<PageAssembler> iterator() {
        return pages.iterator();
    }
}
