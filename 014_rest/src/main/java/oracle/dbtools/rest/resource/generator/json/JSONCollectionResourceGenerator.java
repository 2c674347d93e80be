/*
 * Serves the name json/collection. The class only passes the COLLECTION resource type and the
 * request's dependencies to JDBCResourceGeneratorBase; the base does all the work.
 */
package oracle.dbtools.rest.resource.generator.json;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.pagination.Pagination;
import oracle.dbtools.rest.resource.ResourceType;
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResources;
import oracle.dbtools.rest.resource.jdbc.JDBCResources;
import oracle.dbtools.rest.script.SQLDependencies;
import oracle.dbtools.rest.script.XMLDocumentProvider;

/**
 * A handler whose source is a query, answered as a JSON collection of a page of its rows.
 */
@Provides
@Named("json/collection")
public class JSONCollectionResourceGenerator extends JSONResourceGeneratorBase {
    @Inject
    public JSONCollectionResourceGenerator(JDBCResources jdbc, JDBCCollectionResources resources, Pagination pagination,
            SQLDependencies sqlDeps, XMLDocumentProvider xmlDocumentProvider) {
        // These arguments match the json/query generator's one for one, so the two names give
        // alike generators. A change to the type here changes json/collection only.
        super(jdbc, resources, pagination, ResourceType.COLLECTION, sqlDeps, xmlDocumentProvider);
    }
}
