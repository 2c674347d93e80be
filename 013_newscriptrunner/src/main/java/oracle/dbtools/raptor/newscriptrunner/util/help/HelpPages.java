/*
 * Resolves a help path to displayable text. The path is normalized and matched against the
 * assembled pages, which draw their strings from the containers. Otherwise it is looked up
 * directly as a text id in the containers, in order. Whatever is found has its $word$ marks shown
 * bold or plain, and its long lines wrapped.
 */
package oracle.dbtools.raptor.newscriptrunner.util.help;

import java.util.List;
import java.util.Optional;

import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;

/**
 * The help pages of one command. A path is found ignoring case and spaces: first among the
 * assembled pages, then as a help text id (e.g. "SET" for the command's main page).
 */
public final class HelpPages {
    /**
     * ANSI escape codes that start and end bold text.
     */
    private static final String BOLD = "\u001B[1m";
    private static final String PLAIN = "\u001B[0m";

    private final Environment environment;
    private final int lineSize;
    private final boolean colorCode;
    private final List<HelpContainer> containers;
    private final List<PageAssembler> pages;

    HelpPages(Environment environment, int lineSize, boolean colorCode, List<HelpContainer> containers,
              List<PageAssembler> pages) {
        this.environment = environment;
        this.lineSize = lineSize;
        this.colorCode = colorCode;
        // Immutable copies, so later additions to the builder's lists do not change these pages.
        this.containers = List.copyOf(containers);
        this.pages = List.copyOf(pages);
    }

    public Optional<String> get(String pagePath) {
        String key = normalize(pagePath);
        Optional<String> text = pages.stream()
                .filter(page -> normalize(page.getPagePath()).equals(key))
                .findFirst()
                .map(page -> page.getPage(environment.getLocale(), this::text));
        // A page's own text wins. The fallback id is the normalized key, so "set" finds SET.
        return text.or(() -> text(key)).map(this::render);
    }

    /**
     * The first container holding the id wins.
     */
    private Optional<String> text(String id) {
        return containers.stream()
                .map(container -> container.get(id, environment))
                .flatMap(Optional::stream)
                .findFirst();
    }

    private static String normalize(String path) {
        // For example, "set global . feedback" becomes SETGLOBAL.FEEDBACK.
        return path.replaceAll("\\s+", "").toUpperCase();
    }

    /** Shows the $word$ marks and wraps lines longer than the line size at a space. */
    private String render(String text) {
        StringBuilder out = new StringBuilder();
        String marked = text.replaceAll("\\$([^$\\s]+)\\$", colorCode ? BOLD + "$1" + PLAIN : "$1");
        // The -1 keeps trailing empty lines, so trailing newlines survive.
        for (String line : marked.split("\n", -1)) {
            // The leading white space is repeated on each continuation line.
            String indent = line.substring(0, line.length() - line.stripLeading().length());
            // Wraps only at a space past the indent. With lineSize 10, "aaaa bbbb cccc" cuts at
            // index 9, giving "aaaa bbbb" and "cccc". A line with no such space stays long.
            while (line.length() > lineSize && line.lastIndexOf(' ', lineSize) > indent.length()) {
                int cut = line.lastIndexOf(' ', lineSize);
                out.append(line, 0, cut).append('\n');
                line = indent + line.substring(cut + 1);
            }
            out.append(line).append('\n');
        }
        // Drops the newline added after the last line.
        return out.substring(0, out.length() - 1);
    }
}
