package oracle.dbtools.http.versioning;

import java.net.URI;
import java.time.Instant;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.http.dispatch.PathTemplateMetaData;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.routes.RoutePatternSet;
import oracle.dbtools.http.servlet.UriRequest;

/** A description of a given API */
public interface APIDescription {
	/** The base path of the API. The API paths are directly backed by the contents of the path. */
	public String basePath();

	/** The URI of the API's base path for the specified request. */
	public URI basePathURI(UriRequest request);

	/** Get the version from the request's path (which must include the base path). */
	public APIVersion version(UriRequest request);

	/** Get the path that represents the API for the specified base path and version. */
	public String path(String basePath, String version);
	
	/** Return the URI linking to the current version of the API */
	public URI versionURI(UriRequest request);

	/** Return the URI linking to the specified version of the API. */
	public URI versionURI(UriRequest request, APIVersion version);
	
	/** The latest version of the API: the first of {@link #versions()}. */
	public default APIVersion latest() {
		// Throws NoSuchElementException when versions() is empty. The result also relies on the
		// set's iteration order putting the latest version first.
		return versions().iterator().next();
	}
	
	/** Replace the current URI's API version to be the latest version. */
	public UriRequest replaceLatest(UriRequest request);

	/** The name of the API. */
	public String name();

	/** Add the routes of this API to the specified route pattern set. */
	public void addRoutes(RoutePatternSet<PathTemplateMetaData> routePatterns);

	/** Return the administration module's paths */
	public Set<String> adminModulePaths();

	/** Return the administration module's paths that only apply to a CDB */
	public Set<String> cdbOnlyAdminModulePaths();

	/** The version in which this API was introduced */
	public APIVersion introducedSince();

	/** The version in which this API was deprecated, or null if it has not been deprecated. */
	public APIVersion deprecatedSince();

	/** The version in which this API was removed, or null if it has not been removed. */
	public APIVersion removedSince();

	/**
	 * Returns whether this API is enabled under the given secure configuration.
	 */
	public boolean isEnabled(SecureConfiguration secureConfig);

	/** Return a map of route patterns to their metadata */
	public Map<RoutePattern, PathTemplateMetaData> routes();

	/**
	 * Returns the URI of the API's metadata catalog for the request, under the
	 * METADATA_CATALOG_PATH_SEGMENT path.
	 */
	public URI metadataCatalogURI(UriRequest request);

	/**
	 * Returns the metadata documents available for the given version.
	 */
	public Set<MetadataDocument> metadataDocuments(APIVersion version);

	/**
	 * Returns the URI of one metadata document for the request.
	 */
	public URI metadataDocumentURI(UriRequest request, MetadataDocument metadataDocument);

	/** Return the APIVersion corresponding to the specified text. */
	public APIVersion version(CharSequence text);
	
	/** Return the set of APIVersion instances supported by this instance */
	public Set<APIVersion> versions();

	/** Fetch the set of module paths specific to this API version. These must match paths in the API's metadata. */
	public Set<String> modulePaths();

	/** The set of paths specific to this API version. These must match paths in the API's metadata. */
	public Set<String> privilegePaths();

	/**
	 * Implementations must define equality so descriptions can be compared and used as keys.
	 */
	@Override
	public boolean equals(Object obj);

	@Override
	public int hashCode();

	@Override
	public String toString();

	/** An instance creation interface */
	public static interface Builder {
		/**
		 * Adds a version to the description being built. An argument the implementation rejects
		 * raises IllegalArgumentException.
		 */
		public Builder add(APIVersion version) throws IllegalArgumentException;
		public Builder basePath(String basePath);
		public APIDescription build();
		/**
		 * Adds a deprecated version with no termination date.
		 */
		public default Builder deprecated(CharSequence text) {
			return deprecated(text, null);
		}
		/**
		 * Parses the text and marks it DEPRECATED. A non-null termination date also forces
		 * DEPRECATED through the version builder.
		 */
		public default Builder deprecated(CharSequence text, Instant terminationDate) {
			APIVersion version = APIVersion.valueOf(text)
											.modify()
											.lifecycle(APIVersionLifecycle.DEPRECATED)
											.terminationDate(terminationDate)
											.build();
			return add(version);
		}
		/**
		 * Adds the parsed version with its default ACTIVE lifecycle.
		 */
		public default Builder latest(CharSequence text) {
			APIVersion version = APIVersion.valueOf(text);
			return add(version);
		}
		public Builder remove(APIVersion version);
	}
	
	/** The URI path segment identifying the latest version of the API */
	public final static String LATEST_VERSION_PATH_SEGMENT = "latest/";

	/** The URI path segment identifying the metadata catalog of the API */
	public final static String METADATA_CATALOG_PATH_SEGMENT = "metadata-catalog/";

	/** The URI path segment identifying the stable version of the API */
	public final static String STABLE_VERSION_PATH_SEGMENT = "stable/";
}
