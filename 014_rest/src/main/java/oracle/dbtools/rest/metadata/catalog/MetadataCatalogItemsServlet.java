/*
 * Serves the OpenAPI document of one enabled table or view over GET. The request path is split
 * into segments, and the connection's metadata decides whether the first segment is the schema.
 * The alias is then looked up, and the object is handed to OpenAPIModelGeneratorImpl, which writes
 * JSON straight into the response. A path of the wrong shape, or a schema or alias the metadata
 * cannot resolve, answers not found. SQL errors from the lookups go through
 * ResourceGeneratorErrors.
 */
package oracle.dbtools.rest.metadata.catalog;

import jakarta.inject.Inject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.json.JSONProvider;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.rest.metadata.catalog.swagger.OpenAPIModelGeneratorImpl;
import oracle.dbtools.rest.resource.generator.error.ResourceGeneratorErrors;
import oracle.dbtools.rest.resource.jdbc.JDBCResourceDispatcher;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCTabularGeneratorMetadata;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCTabularResources;
import oracle.dbtools.url.mapping.metadata.MetadataLoader;

/**
 * GET {@code <schema>/metadata-catalog/<alias>/}: the OpenAPI document of an enabled table or
 * view; {@code metadata-catalog/<alias>/} at the pool's path when the pool's configuration holds its
 * metadata.
 */
@Provides
@Dispatches({@PathTemplate(name = "resources", value = "/metadata-catalog/*"),
        @PathTemplate(name = "metadata-catalog", value = "/metadata-catalog/*")})
public class MetadataCatalogItemsServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private final transient Connection connection;
    private final transient JDBCTabularResources objects;
    private final transient OpenAPIModelGeneratorImpl openAPI;
    private final transient JSONProvider json;

    @Inject
    MetadataCatalogItemsServlet(Connection connection, JDBCTabularResources objects, OpenAPIModelGeneratorImpl openAPI,
            JSONProvider json) {
        this.connection = connection;
        this.objects = objects;
        this.openAPI = openAPI;
        this.json = json;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        List<String> segments = JDBCResourceDispatcher.segments(request);
        try {
            MetadataLoader metadata = objects.metadata(connection, request);
            // When the metadata is null or keeps the schema out of the path, nothing is skipped
            // and the segments are read from the first.
            boolean inPath = metadata != null && metadata.schemaInPath();
            List<String> below = segments.subList(inPath ? 1 : 0, segments.size());
            // Below the schema there must be exactly two segments, the second being the alias, or
            // three when the third is empty from a trailing slash; two segments, or three ending
            // in "", pass, while one segment or a non-empty third is not found.
            if (below.size() < 2 || below.size() > 3 || below.size() == 3 && !below.get(2).isEmpty()) {
                throw new NotFoundException();
            }
            // Segment 0 goes to metadata.schema even when the schema is not in the path; a null
            // result, like null metadata, ends in not found below.
            String schema = metadata == null ? null : metadata.schema(JDBCResourceDispatcher.decode(segments.get(0)));
            JDBCTabularGeneratorMetadata object = schema == null ? null
                    : objects.object(metadata, connection, schema, JDBCResourceDispatcher.decode(below.get(1)), null);
            if (object == null) {
                throw new NotFoundException();
            }
            response.setContentType(ContentTypes.JSON.mediaType());
            response.setCharacterEncoding(StandardCharsets.UTF_8.name());
            // The server URL is the context path, plus the encoded schema segment when the schema
            // is in the path, so the document's relative paths resolve under it.
            openAPI.generate(json.jsonWriter(response.getWriter()), object,
                    UriRequest.uriRequest(request).getContextPathURI() + (inPath ? "/" + segments.get(0) : ""));
        } catch (SQLException e) {
            // A SQLException from the metadata or object lookup becomes the exception
            // ResourceGeneratorErrors builds, thrown from here.
            throw ResourceGeneratorErrors.getInstance().handle(e);
        }
    }
}
