package oracle.dbtools.core.jdbc.tns;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The net service names (aliases) of a tnsnames.ora file, in file order.
 */
public final class TNSNames {
    private final List<String> aliases;

    private TNSNames(List<String> aliases) {
        // A read-only view, so callers cannot change the parsed aliases.
        this.aliases = Collections.unmodifiableList(aliases);
    }

    /**
     * Reads the names of the entries {@code name[, name] = (description ...)}; comments start
     * with # and run to the end of the line.
     */
    public static TNSNames parse(String text) {
        List<String> aliases = new ArrayList<>();
        StringBuilder names = new StringBuilder();
        int depth = 0;
        // \R splits on any line break, including \r\n.
        for (String line : text.split("\\R")) {
            // Drops a # and everything after it on the line, even inside a description.
            String content = line.replaceFirst("#.*", "");
            for (char c : content.toCharArray()) {
                if (c == '(') {
                    depth++;
                } else if (c == ')') {
                    depth--;
                } else if (depth == 0 && c == '=') {
                    // For example, "a, b =" gives the aliases a and b.
                    for (String name : names.toString().split(",")) {
                        if (!name.isBlank()) {
                            aliases.add(name.strip());
                        }
                    }
                    names.setLength(0);
                } else if (depth == 0) {
                    names.append(c);
                }
            }
            // A space stands in for the line break, so words on two lines do not run together.
            if (depth == 0) {
                names.append(' ');
            }
        }
        return new TNSNames(aliases);
    }

    public boolean isEmpty() {
        return aliases.isEmpty();
    }

    public List<String> aliases() {
        return aliases;
    }
}
