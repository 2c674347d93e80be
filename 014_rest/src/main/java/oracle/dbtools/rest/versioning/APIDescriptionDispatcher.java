/*
 * Answers GET requests below the database API base path with a JSON description of one API
 * version. The version is resolved from the path segment after the base path through
 * StaticAPIDescriptions, and its URIs are built from the request's own path. The output holds the
 * version number, the lifecycle, an optional termination date and a links array written through
 * link. The enabled flag is taken once, at construction, from the database.api.enabled setting.
 */
package oracle.dbtools.rest.versioning;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.http.versioning.APIDescription;
import oracle.dbtools.http.versioning.APIVersion;
import oracle.dbtools.json.JSONProvider;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.rest.settings.RESTfulServicesSettings;

/**
 * GET {@code <schema>/_/db-api/<version>/}, the version a number, latest or stable: the version,
 * its lifecycle and termination date, and links to itself, the latest and its neighbours; not found
 * when the setting database.api.enabled is false.
 */
@Provides
@ApplicationScoped
@Dispatches(@PathTemplate(name = "resources", value = StaticAPIDescriptions.DB_API_PATH + "*"))
public class APIDescriptionDispatcher extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private final transient StaticAPIDescriptions descriptions;
    private final transient JSONProvider json;
    private final boolean enabled;

    @Inject
    APIDescriptionDispatcher(StaticAPIDescriptions descriptions, JSONProvider json,
            @Named(RESTfulServicesSettings.DATABASE_API_ENABLED) boolean enabled) {
        this.descriptions = descriptions;
        this.json = json;
        this.enabled = enabled;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        UriRequest uri = UriRequest.uriRequest(request);
        APIDescription api = descriptions.api(StaticAPIDescriptions.DB_API);
        APIVersion version = api.version(uri);
        // Not found when the API is disabled, when the segment names no version, or when the path
        // does not end right after the version segment and its slash. For example,
        // .../_/db-api/latest/ passes, but .../_/db-api/latest/x and .../_/db-api/latest fail.
        if (!enabled || version == null || !uri.getPathInfo().matches(".*" + api.basePath() + "[^/]+/")) {
            throw new NotFoundException();
        }
        // Content type and encoding are set before getWriter so that the writer encodes its output
        // as UTF-8.
        response.setContentType(ContentTypes.JSON.mediaType());
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        JSONWriter out = json.jsonWriter(response.getWriter());
        out.startObject();
        out.property("version", version.versionNumber());
        out.property("lifecycle", version.lifecycle().name());
        if (version.terminationDate() != null) {
            out.property("terminationDate", version.terminationDate().toString());
        }
        out.propertyName("links");
        out.startArray();
        // Links use the version's number, so a request for latest or stable gets a self link to
        // the numbered path rather than the alias.
        link(out, "self", api.versionURI(uri, version).toString());
        link(out, "latest", api.versionURI(uri, api.latest()).toString());
        // The prev and next links are left out at the oldest and newest ends of the version chain.
        if (version.previous() != null) {
            link(out, "prev", api.versionURI(uri, version.previous()).toString());
        }
        if (version.next() != null) {
            link(out, "next", api.versionURI(uri, version.next()).toString());
        }
        out.endArray();
        out.endObject();
    }

    private static void link(JSONWriter out, String rel, String href) {
        out.startObject();
        out.property("rel", rel);
        out.property("href", href);
        out.endObject();
    }
}
