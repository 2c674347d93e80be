package oracle.dbtools.app;

/**
 * One value offered for completion, with its kind.
 */
public class CompletionItem {
    private final String text;
    private final Type type;

    public CompletionItem(String text, Type type) {
        this.text = text;
        this.type = type;
    }

    @Override
    public String toString() {
        // Shows the kind in brackets, e.g. "ON (BOOLEAN)".
        return text + " (" + type + ")";
    }

    public enum Type {
        BOOLEAN
    }
}
