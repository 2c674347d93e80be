package oracle.apexlang.core;

import oracle.apexlang.metametadata.ComponentType;

/**
 * A component type related to another one, with the rule the relation depends on.
 */
public class ComponentRelation {
    private final ComponentType componentType;
    private final ComponentType.DependingOn dependingOn;

    /**
     * Both values are kept as given, with no null check, so either getter may return null.
     */
    public ComponentRelation(ComponentType componentType, ComponentType.DependingOn dependingOn) {
        this.componentType = componentType;
        this.dependingOn = dependingOn;
    }

    public ComponentType getComponentType() {
        return componentType;
    }

    public ComponentType.DependingOn getDependingOn() {
        return dependingOn;
    }
}
