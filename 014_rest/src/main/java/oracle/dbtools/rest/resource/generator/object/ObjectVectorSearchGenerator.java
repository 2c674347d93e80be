/*
 * Serves a vector search over a tabular database object and is qualified by the name
 * "object/action;type=vectorSearch". service replaces the inherited flow: it accepts only tabular
 * metadata and answers Not Found when the connected database's major version is below 23. It then
 * parses the request body into VectorSearchParameters and asks ObjectStatements for vector-search
 * metadata. Finally it runs the query bound to those parameters and renders the rows through the
 * inherited collectionResource. The connection, log and JSON reader come from SQLDependencies at
 * construction.
 */
package oracle.dbtools.rest.resource.generator.object;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.objects.JSONObject;
import oracle.dbtools.plugin.api.json.objects.JSONObjects;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.pagination.Pagination;
import oracle.dbtools.query.filtering.ClauseBuilder;
import oracle.dbtools.rest.resource.ResourceType;
import oracle.dbtools.rest.resource.generator.ResourceGenerator;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorConnections;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.error.AutoRestGeneratorErrors;
import oracle.dbtools.rest.resource.generator.json.JSONResourceGeneratorBase;
import oracle.dbtools.rest.resource.generator.vectors.VectorSearchParameters;
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResources;
import oracle.dbtools.rest.resource.jdbc.JDBCResources;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCTabularGeneratorMetadata;
import oracle.dbtools.rest.script.SQLDependencies;
import oracle.dbtools.rest.script.XMLDocumentProvider;

@Provides
@Named("object/action;type=vectorSearch")
public class ObjectVectorSearchGenerator extends JSONResourceGeneratorBase implements ResourceGenerator {
	private final ObjectStatements stmts;
	private final JSONObjects jsonObjects;
	private Connection conn;
	private final Log log;
	private final ClauseBuilder clauseBuilder;
	private static final int MININUM_DB_COMPATIBLE_VERSION = 23; // Vector search is only served when the connected DB major version is >= 23

	@Inject
	public ObjectVectorSearchGenerator(JDBCResources jdbc, JDBCCollectionResources resources, Pagination pagination, ObjectStatements stmts, SQLDependencies sqlDeps, 
			ResourceGeneratorConnections conn, ClauseBuilder clauseBuilder, XMLDocumentProvider xmlDocumentProvider) {
		// COLLECTION is passed to the base, but the overridden service never reads it.
		super(jdbc, resources, pagination, ResourceType.COLLECTION, sqlDeps, xmlDocumentProvider);
		this.stmts = stmts;
		// The connection is taken once at construction and is used afterwards only for the version
		// check.
		this.conn = sqlDeps.conn;
		this.log = sqlDeps.log;
		this.clauseBuilder = clauseBuilder;
		this.jsonObjects = sqlDeps.jsonObjects;
	}

	@Override
	public void service(ResourceGeneratorMetadata metadata, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		if (metadata instanceof JDBCTabularGeneratorMetadata) {
			// The version check and body parsing run outside the try below, so their
			// NotFoundException and BadRequestException are thrown directly rather than through
			// AutoRestGeneratorErrors.
			if (!isDBVersionCompatible()) {
				log.finest("Vector search resource invoked on incompatible DB version");
				throw new NotFoundException();
			}
			JDBCTabularGeneratorMetadata objectMetadata = (JDBCTabularGeneratorMetadata) metadata;
			JSONObject requestBodyJSON = requestBody(request);
			VectorSearchParameters parameters = VectorSearchParameters.builder(clauseBuilder).from(requestBodyJSON)
					.build();
			// metadata now holds the generated vector-search metadata, so both the query and the
			// renderer use it rather than the resource's own definition.
			metadata = stmts.vectorSearchQuery(objectMetadata, parameters);
			// Binds from the parsed parameters rather than from the request, unlike the base
			// service.
			try (BindableQuery stmt = jdbc.query(metadata, parameters);) {
				try (ResultSet rs = stmt.executeQuery()) {
					// No PaginationState is passed, so the rows are rendered without the
					// pagination step of the base class.
					collectionResource(metadata).generate(request, response, rs);
				}
			} catch (Throwable t) {
				throw AutoRestGeneratorErrors.getInstance().handle(t);
			}
		} else {
			// Any other metadata type is rejected before the database is touched.
			throw new IllegalArgumentException();
		}
	}

	private JSONObject requestBody(HttpServletRequest request) {
		String jsonBody = "";
		try {
			jsonBody = StreamCopy.string(request.getInputStream());
		} catch (IOException e) {
			// A failure while reading the body stream is reported as Bad Request.
			throw new BadRequestException(e);
		}
		JSONObject jsonRoot = null;
		try {

			// If parsing fails, or the parsed root is not a JSONObject so the cast throws, the
			// request is also answered with Bad Request.
			jsonRoot = (JSONObject) jsonObjects.read(jsonBody);
		} catch (Throwable e) {
			throw new BadRequestException(e);
		}
		return jsonRoot;
	}
	
	protected boolean isDBVersionCompatible() {
		boolean isCompatible = true;
        try {
            // Example: a major version of 21 is below 23, so this returns false and service
            // answers Not Found; a version of 23 or higher returns true.
            int dbMajorVersion = this.conn.getMetaData().getDatabaseMajorVersion();
            if(dbMajorVersion < MININUM_DB_COMPATIBLE_VERSION) isCompatible = false; 
        }
        catch(SQLException e) {
        	// If the version lookup fails, the warning is logged and isCompatible stays true, so
        	// the search is still attempted.
        	this.log.warning(e);
        }
        return isCompatible;
	}
}
