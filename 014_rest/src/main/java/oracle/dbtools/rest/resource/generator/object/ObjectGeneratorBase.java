/*
 * Holds the steps that the generators of a table's or view's requests call from their own service
 * methods. body parses the request's JSON and gives a 400 for anything but an object. update runs
 * a built statement and turns every failure into the server's answer through
 * AutoRestGeneratorErrors. rowsDeleted writes the count of a delete. Subclasses build their
 * statements with the shared ObjectStatements and pass them either to these steps or to the
 * inherited service.
 */
package oracle.dbtools.rest.resource.generator.object;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.plugin.api.json.objects.JSONObject;
import oracle.dbtools.plugin.api.pagination.Pagination;
import oracle.dbtools.rest.RESTfulServicesMessages;
import oracle.dbtools.rest.resource.ResourceType;
import oracle.dbtools.rest.resource.generator.error.AutoRestGeneratorErrors;
import oracle.dbtools.rest.resource.generator.json.JSONResourceGeneratorBase;
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResources;
import oracle.dbtools.rest.resource.jdbc.JDBCResources;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCTabularGeneratorMetadata;
import oracle.dbtools.rest.script.SQLDependencies;
import oracle.dbtools.rest.script.XMLDocumentProvider;

/**
 * What the generators of a table's or view's requests share: their statements, the JSON body of
 * the request, and running a change.
 */
abstract class ObjectGeneratorBase extends JSONResourceGeneratorBase {
    /**
     * Subclasses use this field to build each statement from the handler's metadata.
     */
    protected final ObjectStatements stmts;
    /**
     * A copy is kept here for its JSON reader and its log, which body uses.
     */
    private final SQLDependencies sqlDeps;

    ObjectGeneratorBase(JDBCResources jdbc, JDBCCollectionResources resources, Pagination pagination,
            ResourceType resourceType, ObjectStatements stmts, SQLDependencies sqlDeps,
            XMLDocumentProvider xmlDocumentProvider) {
        super(jdbc, resources, pagination, resourceType, sqlDeps, xmlDocumentProvider);
        this.stmts = stmts;
        this.sqlDeps = sqlDeps;
    }

    /**
     * @return the request's body
     * @throws BadRequestException when it is not a JSON object
     */
    JSONObject body(HttpServletRequest request) {
        // The whole body is read into a string before parsing, so a large body is held in memory
        // at once.
        try {
            // A JSON array, a scalar or null parses but is not a JSONObject, so it falls through
            // to the 400 below.
            if (sqlDeps.jsonObjects.read(StreamCopy.string(request.getInputStream())) instanceof JSONObject body) {
                return body;
            }
        } catch (IOException | IllegalArgumentException e) {
            // Unreadable input and bad JSON are logged only at finest and then answered as the
            // same 400. Other exceptions propagate as they are.
            sqlDeps.log.finest(e);
        }
        throw new BadRequestException(new Reason[] {Reason.reason("body", RESTfulServicesMessages.from("INVALID_BODY"))});
    }

    /**
     * @return the rows the generated statement changed
     */
    int update(JDBCTabularGeneratorMetadata statement, HttpServletRequest request) {
        // try-with-resources closes the statement once the count is taken, and also when execution
        // fails.
        try (BindableQuery stmt = jdbc.query(statement, request)) {
            return stmt.executeUpdate();
        } catch (Throwable t) {
            // Through AutoRestGeneratorErrors, a data or constraint error becomes a 400 and other
            // SQL errors become a server error. Runtime exceptions pass unchanged, and an Error is
            // rethrown.
            throw AutoRestGeneratorErrors.getInstance().handle(t);
        }
    }

    static void rowsDeleted(HttpServletResponse response, int rows) throws IOException {
        // The content type is set before getWriter is called, because a writer's charset is fixed
        // when it is obtained. For example, rows 3 writes {"rowsDeleted":3}.
        response.setContentType(ContentTypes.JSON.mediaType());
        response.getWriter().print("{\"rowsDeleted\":" + rows + "}");
    }
}
