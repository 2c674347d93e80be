/*
 * Holds the fields of a metadata document as immutable values and builds instances through a
 * nested mutable builder. Callers get a builder from builder(), chain setters in any order, and
 * call build(), which copies the builder's current fields into the private constructor. No field
 * is checked, so any setter left uncalled leaves that property null in the built document.
 */
package oracle.dbtools.http.versioning;

public class MetadataDocumentImpl implements MetadataDocument {

    private final String alias;
    private final APIVersion deprecatedSince;
    private final APIVersion introducedSince;
    private final String mediaType;
    private final String name;
    private final String path;
    private final APIVersion removedSince;

    /**
     * Parameter order differs from the field order (path and mediaType first, name last), so
     * build() must pass its arguments in exactly this order; swapping two String arguments would
     * still compile but mix up the values.
     */
    private MetadataDocumentImpl(final String path, final String mediaType, final String alias, final APIVersion introducedSince, final APIVersion deprecatedSince, final APIVersion removedSince,
                                 final String name) {
        this.path = path;
        this.mediaType = mediaType;
        this.alias = alias;
        this.introducedSince = introducedSince;
        this.deprecatedSince = deprecatedSince;
        this.removedSince = removedSince;
        this.name = name;
    }

    @Override
    public String alias() {
        return alias;
    }

    @Override
    public APIVersion deprecatedSince() {
        return deprecatedSince;
    }

    @Override
    public APIVersion introducedSince() {
        return introducedSince;
    }

    @Override
    public String mediaType() {
        return mediaType;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public String path() {
        return path;
    }

    @Override
    public APIVersion removedSince() {
        return removedSince;
    }

    /**
     * Each call returns a fresh builder with every field null; since both constructors are
     * private, this is how code outside this class creates documents.
     */
    public static Builder builder() {
        return new MetadataDocumentBuilderImpl();
    }

    public static class MetadataDocumentBuilderImpl implements Builder {

        /**
         * Fields start null and keep only the last value set, so calling a setter twice overwrites
         * the earlier value.
         */
        private String alias;
        private APIVersion deprecatedSince;
        private APIVersion introducedSince;
        private String mediaType;
        private String name;
        private String path;
        private APIVersion removedSince;

        private MetadataDocumentBuilderImpl() {
        }

        @Override
        public Builder alias(final String alias) {
            this.alias = alias;
            return this;
        }

        @Override
        public MetadataDocument build() {
            // Can be called repeatedly; each call snapshots the current field values into a new
            // document, so later setter calls on this builder do not change documents already
            // built.
            return new MetadataDocumentImpl(path, mediaType, alias, introducedSince, deprecatedSince, removedSince, name);
        }

        @Override
        public Builder deprecatedSince(final APIVersion deprecatedSince) {
            this.deprecatedSince = deprecatedSince;
            return this;
        }

        @Override
        public Builder introducedSince(final APIVersion introducedSince) {
            this.introducedSince = introducedSince;
            return this;
        }

        @Override
        public Builder mediaType(final String mediaType) {
            this.mediaType = mediaType;
            return this;
        }

        @Override
        public Builder name(final String name) {
            this.name = name;
            return this;
        }

        @Override
        public Builder path(final String path) {
            this.path = path;
            return this;
        }

        @Override
        public Builder removedSince(final APIVersion removedSince) {
            this.removedSince = removedSince;
            return this;
        }

    }

}
