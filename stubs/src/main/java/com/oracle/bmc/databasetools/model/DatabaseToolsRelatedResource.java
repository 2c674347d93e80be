// Stand-in for the cloud SDK's resource a Database Tools connection is related to.
package com.oracle.bmc.databasetools.model;

public class DatabaseToolsRelatedResource {
    private final RelatedResourceEntityType entityType;
    private final String identifier;

    public DatabaseToolsRelatedResource(RelatedResourceEntityType entityType, String identifier) {
        this.entityType = entityType;
        this.identifier = identifier;
    }

    public RelatedResourceEntityType getEntityType() {
        return entityType;
    }

    public String getIdentifier() {
        return identifier;
    }
}
