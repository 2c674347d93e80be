package oracle.apexlang.core;

/**
 * A group block of a component in the source: its name and where it and its name stand.
 */
public class ComponentGroup {
    private final String name;
    private final Range range;
    private final Range nameRange;

    public ComponentGroup(String name, Range range, Range nameRange) {
        this.name = name;
        this.range = range;
        this.nameRange = nameRange;
    }

    public String getName() {
        return name;
    }

    public Range getRange() {
        return range;
    }

    public Range getNameRange() {
        return nameRange;
    }
}
