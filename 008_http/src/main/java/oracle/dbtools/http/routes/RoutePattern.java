package oracle.dbtools.http.routes;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A parsed path template: a {name} segment matches any one non-empty segment, a final "*" matches
 * the rest of the path, everything else matches itself.
 */
public final class RoutePattern {
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{[^/}]+\\}|\\*$");

    private final String template;
    private final Pattern regex;
    private final int literals;

    private RoutePattern(String template) {
        this.template = template;
        StringBuilder regex = new StringBuilder();
        int literals = 0;
        int start = 0;
        for (Matcher m = PLACEHOLDER.matcher(template); m.find(); start = m.end()) {
            regex.append(Pattern.quote(template.substring(start, m.start())));
            literals += m.start() - start;
            regex.append(m.group().equals("*") ? ".*" : "[^/]+");
        }
        regex.append(Pattern.quote(template.substring(start)));
        this.literals = literals + template.length() - start;
        this.regex = Pattern.compile(regex.toString());
    }

    public static RoutePattern parse(String template) {
        return new RoutePattern(template);
    }

    public boolean matches(String path) {
        return regex.matcher(path).matches();
    }

    /** The number of characters a path must have as written: the more, the more specific */
    int literals() {
        return literals;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof RoutePattern && ((RoutePattern) other).template.equals(template);
    }

    @Override
    public int hashCode() {
        return template.hashCode();
    }

    @Override
    public String toString() {
        return template;
    }
}
