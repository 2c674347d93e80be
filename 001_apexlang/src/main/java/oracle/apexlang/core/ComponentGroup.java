package oracle.apexlang.core;

/**
 * A group block of a component in the source: its name and where it stands.
 */
public class ComponentGroup {
    private final String name;
    /**
     * Character offsets into the source file, end exclusive.
     */
    private final Range range;

    public ComponentGroup(String name, Range range, Range nameRange) {
        this.name = name;
        this.range = range;
    }

    public String getName() {
        return name;
    }

    public Range getRange() {
        return range;
    }
}
