/*
 * Answers object/collection requests. ObjectStatements builds the table's or view's collection
 * query from the handler's metadata, and the inherited service of JSONResourceGeneratorBase
 * answers with that statement. Choosing the statement is this class's only step of its own.
 */
package oracle.dbtools.rest.resource.generator.object;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.pagination.Pagination;
import oracle.dbtools.rest.resource.ResourceType;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResources;
import oracle.dbtools.rest.resource.jdbc.JDBCResources;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCTabularGeneratorMetadata;
import oracle.dbtools.rest.script.SQLDependencies;
import oracle.dbtools.rest.script.XMLDocumentProvider;

/**
 * GET on a table's or view's URL: a page of its rows, filtered by the parameter q.
 */
@Provides
@Named("object/collection")
public class ObjectCollectionGenerator extends ObjectGeneratorBase {
    @Inject
    public ObjectCollectionGenerator(JDBCResources jdbc, JDBCCollectionResources resources, Pagination pagination,
            ObjectStatements stmts, SQLDependencies sqlDeps, XMLDocumentProvider xmlDocumentProvider) {
        // COLLECTION and the injected Pagination go to the base constructor unchanged. This is the
        // same type the json/collection generator gives.
        super(jdbc, resources, pagination, ResourceType.COLLECTION, stmts, sqlDeps, xmlDocumentProvider);
    }

    @Override
    public void service(ResourceGeneratorMetadata metadata, HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // The cast holds only when the metadata is a JDBCTabularGeneratorMetadata. Any other kind
        // fails with a ClassCastException before a statement is built.
        super.service(stmts.collectionQuery((JDBCTabularGeneratorMetadata) metadata), request, response);
    }
}
