/*
 * Answers object/create requests. The request's JSON object is attached to the metadata, and the
 * built insert is run. The new row's key values are then gathered: first from the database's
 * generated keys, and otherwise from the body. With every key value known, the row is read back
 * through the inherited service. Without them, the answer is a 201 with no body.
 */
package oracle.dbtools.rest.resource.generator.object;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.pagination.Pagination;
import oracle.dbtools.rest.resource.ResourceType;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.error.AutoRestGeneratorErrors;
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResources;
import oracle.dbtools.rest.resource.jdbc.JDBCResources;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCTabularGeneratorMetadata;
import oracle.dbtools.rest.script.SQLDependencies;
import oracle.dbtools.rest.script.XMLDocumentProvider;

/**
 * POST of a JSON object on a table's or view's URL: inserts it as a row and answers 201 with the
 * row as stored, found by its key (generated, else the body's).
 */
@Provides
@Named("object/create")
public class ObjectItemCreateGenerator extends ObjectGeneratorBase {
    @Inject
    public ObjectItemCreateGenerator(JDBCResources jdbc, JDBCCollectionResources resources, Pagination pagination,
            ObjectStatements stmts, SQLDependencies sqlDeps, XMLDocumentProvider xmlDocumentProvider) {
        super(jdbc, resources, pagination, ResourceType.ITEM, stmts, sqlDeps, xmlDocumentProvider);
    }

    @Override
    public void service(ResourceGeneratorMetadata metadata, HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // body throws a 400 before any statement runs, so a request whose body is not an object
        // inserts nothing.
        JDBCTabularGeneratorMetadata object = ((JDBCTabularGeneratorMetadata) metadata).modify().body(body(request))
                .build();
        List<String> keys = new ArrayList<>();
        try (BindableQuery stmt = jdbc.query(stmts.insertItem(object), request)) {
            stmt.executeUpdate();
            // Generated keys are asked for only when the object has key columns. A null resource
            // is allowed in try-with-resources and is simply not closed.
            try (ResultSet generated = object.keyColumns().isEmpty() ? null : stmt.generatedKeys()) {
                // Only the first generated row is read. Positions 1 to n each give one value, one
                // for each key column.
                if (generated != null && generated.next()) {
                    for (int i = 1; i <= object.keyColumns().size(); i++) {
                        keys.add(generated.getString(i));
                    }
                }
            }
        } catch (Throwable t) {
            // The error is raised before any status is set, so a failed insert never answers 201.
            throw AutoRestGeneratorErrors.getInstance().handle(t);
        }
        // Generated keys that are missing or too few are dropped for the body's values. Each body
        // value is matched to a key column by name, ignoring case. For example, key columns [ID]
        // and body {"id":7} give keys ["7"]. A key absent from the body leaves the list short.
        if (keys.size() != object.keyColumns().size()) {
            keys.clear();
            for (String key : object.keyColumns()) {
                object.body().entrySet().stream().filter(p -> p.getKey().equalsIgnoreCase(key)).findFirst()
                        .map(Map.Entry::getValue).ifPresent(value -> keys.add(String.valueOf(value)));
            }
        }
        // The status is set first, so the read-back below answers under 201. If the read-back is
        // skipped, the 201 stands with an empty body.
        response.setStatus(HttpServletResponse.SC_CREATED);
        // An object without key columns, or with a key value neither generated nor given in the
        // body, is not read back.
        if (!keys.isEmpty() && keys.size() == object.keyColumns().size()) {
            super.service(stmts.itemQuery(object.modify().keyValues(keys).build()), request, response);
        }
    }
}
