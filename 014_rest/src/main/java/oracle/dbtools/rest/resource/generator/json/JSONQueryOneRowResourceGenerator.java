/*
 * Serves the name json/query;type=single. The class only passes the ITEM resource type and the
 * request's dependencies to JSONResourceGeneratorBase; the base does all the work.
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
 * A handler whose source is a query, answered with its first row as a JSON object (as json/item).
 */
@Provides
@Named("json/query;type=single")
public class JSONQueryOneRowResourceGenerator extends JSONResourceGeneratorBase {
    @Inject
    public JSONQueryOneRowResourceGenerator(JDBCResources jdbc, JDBCCollectionResources resources, Pagination pagination,
            SQLDependencies sqlDeps, XMLDocumentProvider xmlDocumentProvider) {
        // These arguments match the json/item generator's one for one, so the two names give alike
        // generators. A change to the type here changes json/query;type=single only.
        super(jdbc, resources, pagination, ResourceType.ITEM, sqlDeps, xmlDocumentProvider);
    }
}
