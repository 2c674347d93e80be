package oracle.apexlang.core;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * Turns the tokens of the grammar into raw parameters and source ranges.
 */
public class ParsingUtil {

    /**
     * Static helpers only; never instantiated.
     */
    private ParsingUtil() {
    }

    /**
     * Splits a "key: value" token. A key "group.name" outside a group block names its group, and
     * an array's value becomes its elements, one a line.
     */
    public static RawParameter contentParser(TerminalNode node, String groupName, boolean isArray) {
        String text = node.getText();
        // When the token does not match key: value, the whole trimmed text becomes the key and the
        // value stays empty.
        String key = text.trim();
        String value = "";
        Matcher matcher = APEXLangCompilerUtils.KEY_VALUE_REGEX.matcher(text);
        if (matcher.matches()) {
            key = matcher.group(1);
            value = matcher.group(2).trim();
        }
        String group = groupName;
        int dot = key.lastIndexOf('.');
        // Splits at the last dot, and only when there is text on both sides. "source.sql" gives
        // group source and key sql; "a.b.c" gives group a.b and key c; ".x" and "x." stay whole
        // keys.
        if (group == null && dot > 0 && dot < key.length() - 1) {
            group = key.substring(0, dot);
            key = key.substring(dot + 1);
        }
        if (isArray) {
            // One bracket is dropped at each end, then blank lines: "[\n  box\n  wide\n]" becomes
            // "box\nwide".
            String elements = value.startsWith("[") ? value.substring(1) : value;
            elements = elements.endsWith("]") ? elements.substring(0, elements.length() - 1) : elements;
            value = Arrays.stream(elements.split("\\r?\\n"))
                    .map(String::trim)
                    .filter(element -> !element.isEmpty())
                    .collect(Collectors.joining("\n"));
        }
        return new RawParameter(key, value, group, node.getSymbol(), isArray);
    }

    /**
     * The id of a declaration such as: region "my id" (
     */
    public static Range externalIDRange(TerminalNode declaration) {
        // The same range as externalIDValueRange, quotes included.
        return externalIDValueRange(declaration);
    }

    /**
     * The type name of a declaration.
     */
    public static Range externalIDKeyRange(TerminalNode declaration) {
        Token token = declaration.getSymbol();
        // The type name is the text before the first whitespace: for region hello ( the range
        // covers region.
        String typeName = token.getText().split("\\s+")[0];
        return new Range(token.getStartIndex(), token.getStartIndex() + typeName.length());
    }

    /**
     * The id of a declaration, quotes included; empty at the token's start when there is none.
     */
    public static Range externalIDValueRange(TerminalNode declaration) {
        Token token = declaration.getSymbol();
        String text = token.getText();
        int start = token.getStartIndex();
        int firstQuote = text.indexOf('"');
        // A quote at index 0 is not taken as an id, since the type name comes first. The range
        // ends at the last quote, so escaped quotes stay inside: region "report \"one\"" ( spans
        // from the first quote to the final one.
        if (firstQuote > 0) {
            return new Range(start + firstQuote, start + text.lastIndexOf('"') + 1);
        }
        String[] words = text.split("\\s+");
        // With no id word between the type name and the next word, as in region (, the range is
        // empty.
        if (words.length < 3) {
            return new Range(start, start);
        }
        // The search starts after the type name, so in page page ( the id is found as the second
        // word, not inside the type name.
        int idStart = text.indexOf(words[1], words[0].length());
        return new Range(start + idStart, start + idStart + words[1].length());
    }
}
