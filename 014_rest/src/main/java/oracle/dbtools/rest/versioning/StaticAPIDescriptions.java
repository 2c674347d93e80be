/*
 * Describes the single versioned API, db-api, mounted at /_/db-api/ below any path, for code that
 * looks APIs up by name or by base path. StaticAPIDescription derives its answers from the
 * request's path info. It finds the first occurrence of the base path, takes the following segment
 * as the version name, and builds URIs from the context path plus the path up to that point.
 * Routes, modules, privileges and metadata documents are empty, and versions come from
 * APIVersionsImpl.
 */
package oracle.dbtools.rest.versioning;

import java.net.URI;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.http.dispatch.PathTemplateMetaData;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.routes.RoutePatternSet;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.http.versioning.APIDescription;
import oracle.dbtools.http.versioning.APIDescriptions;
import oracle.dbtools.http.versioning.APIVersion;
import oracle.dbtools.http.versioning.APIVersionLifecycle;
import oracle.dbtools.http.versioning.MetadataDocument;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The versioned APIs: the database API below each schema's path, at {@value #DB_API_PATH}, in the
 * versions of {@link APIVersionsImpl}; a version is named by its number, {@code latest} (the newest)
 * or {@code stable} (the newest active one).
 */
@Provides
@ApplicationScoped
public class StaticAPIDescriptions implements APIDescriptions {
    public static final String DB_API = "db-api";
    public static final String DB_API_PATH = "/_/db-api/";

    /**
     * A single instance is built, and api, names and basePathMap all return it; any other name
     * gives null.
     */
    private final APIDescription dbApi = new StaticAPIDescription(DB_API, DB_API_PATH, new APIVersionsImpl());

    @Override
    public APIDescription api(String name) {
        return DB_API.equals(name) ? dbApi : null;
    }

    @Override
    public Set<String> names() {
        return Set.of(DB_API);
    }

    @Override
    public Map<String, APIDescription> basePathMap() {
        return Map.of(DB_API_PATH, dbApi);
    }

    /** An API whose routes are those of the servlet serving its base path, with no modules of its own */
    private static final class StaticAPIDescription implements APIDescription {
        /**
         * The interface's latest and stable path segments with their slashes removed, so they
         * compare against the bare segment text.
         */
        private static final String LATEST = LATEST_VERSION_PATH_SEGMENT.replace("/", "");
        private static final String STABLE = STABLE_VERSION_PATH_SEGMENT.replace("/", "");
        private final String name;
        private final String basePath;
        private final APIVersions versions;

        StaticAPIDescription(String name, String basePath, APIVersions versions) {
            this.name = name;
            this.basePath = basePath;
            this.versions = versions;
        }

        @Override
        public String basePath() {
            return basePath;
        }

        /** The URI of the request's path up to the end of the base path, or null when it has none */
        @Override
        public URI basePathURI(UriRequest request) {
            String path = request.getPathInfo() == null ? "" : request.getPathInfo();
            int at = path.indexOf(basePath);
            // Cuts the path at the first occurrence of the base path. With context path /ords and
            // path /hr/_/db-api/latest/, the result is /ords/hr/_/db-api/.
            return at < 0 ? null : URI.create(request.getContextPathURI() + path.substring(0, at + basePath.length()));
        }

        /** The version the segment after the base path names, or null */
        @Override
        public APIVersion version(UriRequest request) {
            String path = request.getPathInfo() == null ? "" : request.getPathInfo();
            int at = path.indexOf(basePath);
            // replaceFirst drops everything from the first slash on, so /hr/_/db-api/latest/x
            // yields the segment latest. A path that ends at the base path yields an empty
            // segment.
            return at < 0 ? null : version(path.substring(at + basePath.length()).replaceFirst("/.*", ""));
        }

        @Override
        public String path(String basePath, String version) {
            return basePath + version + "/";
        }

        @Override
        public URI versionURI(UriRequest request) {
            return versionURI(request, version(request));
        }

        @Override
        public URI versionURI(UriRequest request, APIVersion version) {
            // The URI is built from the base path URI and the version's number, so an alias such
            // as latest in the request is replaced by the number it resolves to.
            return URI.create(basePathURI(request) + version.versionNumber() + "/");
        }

        @Override
        public UriRequest replaceLatest(UriRequest request) {
            // Rewrites every occurrence of the base path followed by the latest segment into the
            // numbered path, so /hr/_/db-api/latest/x becomes the same path with the latest
            // version's number. The new request keeps the original context path.
            return UriRequest.uriRequest(URI.create(request.getContextPathURI() + request.getPathInfo()
                    .replace(basePath + LATEST_VERSION_PATH_SEGMENT, path(basePath, latest().versionNumber()))),
                    request.getContextPathURI().getPath());
        }

        @Override
        public String name() {
            return name;
        }

        @Override
        public void addRoutes(RoutePatternSet<PathTemplateMetaData> routePatterns) {
        }

        @Override
        public Set<String> adminModulePaths() {
            return Set.of();
        }

        @Override
        public Set<String> cdbOnlyAdminModulePaths() {
            return Set.of();
        }

        @Override
        public APIVersion introducedSince() {
            // Walks the previous links back from the latest version to the oldest; this depends on
            // the chain ending in a null previous.
            APIVersion oldest = latest();
            while (oldest.previous() != null) {
                oldest = oldest.previous();
            }
            return oldest;
        }

        @Override
        public APIVersion deprecatedSince() {
            return null;
        }

        @Override
        public APIVersion removedSince() {
            return null;
        }

        @Override
        public boolean isEnabled(SecureConfiguration secureConfig) {
            return true;
        }

        @Override
        public Map<RoutePattern, PathTemplateMetaData> routes() {
            return Map.of();
        }

        @Override
        public URI metadataCatalogURI(UriRequest request) {
            // The version URI ends in a slash, so resolving appends the catalog segment instead of
            // replacing the version segment.
            return versionURI(request).resolve(METADATA_CATALOG_PATH_SEGMENT);
        }

        @Override
        public Set<MetadataDocument> metadataDocuments(APIVersion version) {
            return Set.of();
        }

        @Override
        public URI metadataDocumentURI(UriRequest request, MetadataDocument metadataDocument) {
            return metadataCatalogURI(request).resolve(metadataDocument.path());
        }

        @Override
        public APIVersion version(CharSequence text) {
            if (LATEST.contentEquals(text)) {
                return latest();
            } else if (STABLE.contentEquals(text)) {
                // Picks the first version with an ACTIVE lifecycle in the order versions() yields
                // them, or null when none is active.
                return versions().stream().filter(v -> v.lifecycle() == APIVersionLifecycle.ACTIVE).findFirst().orElse(null);
            }
            return versions.version(text);
        }

        @Override
        public Set<APIVersion> versions() {
            return versions.versions();
        }

        @Override
        public Set<String> modulePaths() {
            return Set.of();
        }

        @Override
        public Set<String> privilegePaths() {
            return Set.of();
        }
    }
}
