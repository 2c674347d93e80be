// Stand-in for the cloud SDK's kinds of related resource.
package com.oracle.bmc.databasetools.model;

public enum RelatedResourceEntityType {
    Autonomousdatabase;

    /**
     * @return the kind named so in any case, or null for another
     */
    public static RelatedResourceEntityType of(String name) {
        for (RelatedResourceEntityType type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }
}
