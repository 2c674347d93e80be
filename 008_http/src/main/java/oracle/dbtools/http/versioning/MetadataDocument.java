package oracle.dbtools.http.versioning;

/**
 * A specification for a metadata document.
 * <p>
 * The following example illustrates the use of the builder to create a metadata document specification.
 *
 * <pre>
 *   APIVersion introducedSince = APIVersion.parse("1");
 *   APIVersion deprecatedSince = APIVersion.parse("2");
 *   APIVersion removedSince = APIVersion.parse("3");
 *   MetadataDocument actual = MetadataDocumentImpl.builder()
 *           .alias("Application.Schema")
 *           .introducedSince(introducedSince)
 *           .deprecatedSince(deprecatedSince)
 *           .removedSince(removedSince)
 *           .name("Application Schema")
 *           .path("/schema")
 *           .mediaType("application/json")
 *           .build();
 * </pre>
 *
 */
public interface MetadataDocument {

    /**
     * Returns the alias for this document.
     *
     * @return the alias for this document
     */
    String alias();

    /**
     * Returns the {@code APIVersion} where this document becomes deprecated.
     *
     * @return the {@code APIVersion} where this document becomes deprecated
     */
    APIVersion deprecatedSince();

    /**
     * Returns the {@code APIVersion} where this document was initially introduced.
     *
     * @return the {@code APIVersion} where this document was initially introduced
     */
    APIVersion introducedSince();

    /**
     * Returns the media type.
     *
     * @return the media type
     */
    String mediaType();

    /**
     * Returns the descriptive name for this document.
     *
     * @return the descriptive name for this document
     */
    String name();

    /**
     * Returns the actual resource path for this document.
     *
     * @return the actual resource path
     */
    String path();

    /**
     * Returns the {@code APIVersion} where this document is removed.
     *
     * @return the {@code APIVersion} where this document is removed
     */
    APIVersion removedSince();

    /**
     * A builder for a metadata document.
     *
     */
    interface Builder {

        /**
         * Sets the alias for this metadata document.
         *
         * @param alias the alias
         * @return this
         * @see #alias()
         */
        Builder alias(String alias);

        /**
         * Returns an instance of the metadata document for the builder configuration.
         *
         * @return an instance of the metadata document
         */
        MetadataDocument build();

        /**
         * Sets the {@code APIVersion} where this resource becomes deprecated.
         *
         * @param deprecatedSince the version where this resource will become deprecated
         * @return this
         * @see #deprecatedSince()
         */
        Builder deprecatedSince(APIVersion deprecatedSince);

        /**
         * Sets the {@code APIVersion} where this resource is initially introduced.
         *
         * @param introducedSince the initial version where this resource was introduced
         * @return this
         * @see #introducedSince()
         */
        Builder introducedSince(APIVersion introducedSince);

        /**
         * Defines the media type for this document.
         *
         * @param mediaType the media type
         * @return this
         */
        Builder mediaType(String mediaType);

        /**
         * Defines the descriptive name for this document.
         *
         * @param name the descriptive name
         * @return this
         * @see #name()
         */
        Builder name(String name);

        /**
         * Defines the actual path for this document
         *
         * @param path the path
         * @return this
         * @see #path()
         */
        Builder path(String path);

        /**
         * Sets the {@code APIVersion} where this resource is intended to be removed
         *
         * @param removedSince the version where this resource will be removed
         * @return this
         * @see #removedSince()
         */
        Builder removedSince(APIVersion removedSince);

    }
}
