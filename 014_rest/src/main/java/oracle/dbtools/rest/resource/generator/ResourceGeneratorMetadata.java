/*
 * Keeps, in final fields, the values a generator uses to answer a resource's request. A Builder
 * collects them, starting empty or from an existing instance through modify. build copies the
 * builder's fields into a new instance, so later builder calls do not touch metadata already
 * built. The self type T lets subclass builders chain their own setters after these. Equality and
 * hash cover all five fields and require the exact same class.
 */
package oracle.dbtools.rest.resource.generator;

import java.util.Objects;

import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.rest.resource.modules.ResourceHandlerContent;
import oracle.dbtools.rest.resource.pagination.impl.PaginationMetadataImpl;

/**
 * What a generator needs to answer a request to a resource: its handler's content, its paging,
 * whether it may be changed, the link to its description and its message bundle. Instances come
 * only from a Builder.
 */
public class ResourceGeneratorMetadata {

    /**
     * T is the builder's own type, and each setter returns this cast to T unchecked, so a subclass
     * builder must name itself as T for chained calls to keep its type.
     */
    public static class Builder<T extends Builder<T>> {
        private ResourceHandlerContent content;
        /**
         * Paging defaults to the shared NOT_PAGINATED value, so metadata built without a
         * pagination call still holds a non-null PaginationMetadata.
         */
        private PaginationMetadata pagination = NOT_PAGINATED;
        private boolean editable;
        private String describedBy;
        private String resourceBundle;

        protected Builder() {
        }

        /**
         * Copies every field of existing metadata for modify, so a changed copy can be built while
         * the original stays as it is.
         */
        protected Builder(ResourceGeneratorMetadata metadata) {
            this.content = metadata.content;
            this.pagination = metadata.pagination;
            this.editable = metadata.editable;
            this.describedBy = metadata.describedBy;
            this.resourceBundle = metadata.resourceBundle;
        }

        /**
         * Each call builds a new instance from the builder's current values; one builder can build
         * several.
         */
        public ResourceGeneratorMetadata build() {
            return new ResourceGeneratorMetadata(this);
        }

        @SuppressWarnings("unchecked")
        public T content(ResourceHandlerContent content) {
            this.content = content;
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T pagination(PaginationMetadata pagination) {
            this.pagination = pagination;
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T editable(boolean editable) {
            this.editable = editable;
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T describedBy(String describedBy) {
            this.describedBy = describedBy;
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T resourceBundle(String resourceBundle) {
            this.resourceBundle = resourceBundle;
            return (T) this;
        }
    }

    /**
     * The default for builders given no paging: strategy NOT_PAGINATED with 0 as the first
     * constructor argument.
     */
    private static final PaginationMetadata NOT_PAGINATED = new PaginationMetadataImpl(0,
            PaginationStrategy.NOT_PAGINATED);

    private final ResourceHandlerContent content;
    private final PaginationMetadata pagination;
    private final boolean editable;
    private final String describedBy;
    private final String resourceBundle;

    /**
     * Protected so that instances come from a Builder or a subclass; the builder's values are
     * taken as they stand, with none checked or defaulted here.
     */
    protected ResourceGeneratorMetadata(Builder<?> builder) {
        this.content = builder.content;
        this.pagination = builder.pagination;
        this.editable = builder.editable;
        this.describedBy = builder.describedBy;
        this.resourceBundle = builder.resourceBundle;
    }

    /** The handler's source, or null for a resource whose statements are generated */
    public ResourceHandlerContent content() {
        return content;
    }

    public PaginationMetadata pagination() {
        return pagination;
    }

    public boolean editable() {
        return editable;
    }

    /** The URL of the resource's description, or null */
    public String describedBy() {
        return describedBy;
    }

    /** The name of the message bundle of the resource's texts, or null */
    public String resourceBundle() {
        return resourceBundle;
    }

    /**
     * The returned base Builder builds a plain ResourceGeneratorMetadata, so unless a subclass
     * overrides this, modifying a subclass instance does not give a subclass instance back.
     */
    public Builder<?> modify() {
        return new Builder<>(this);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The exact class must match, so an instance never equals one of a subclass, even when all
        // five fields are equal.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        ResourceGeneratorMetadata other = (ResourceGeneratorMetadata) obj;
        return Objects.equals(content, other.content) && Objects.equals(pagination, other.pagination)
                && editable == other.editable && Objects.equals(describedBy, other.describedBy)
                && Objects.equals(resourceBundle, other.resourceBundle);
    }

    @Override
    public int hashCode() {
        return Objects.hash(content, pagination, editable, describedBy, resourceBundle);
    }

    @Override
    public String toString() {
        // For example: ResourceGeneratorMetadata [content=null, pagination=..., editable=false,
        // describedBy=null, resourceBundle=null]; subclasses can override toStringDebug to append
        // their fields before the closing bracket.
        return toStringDebug(new StringBuilder(getClass().getSimpleName()).append(" [")).append("]").toString();
    }

    protected StringBuilder toStringDebug(StringBuilder sb) {
        return sb.append("content=").append(content).append(", pagination=").append(pagination)
                .append(", editable=").append(editable).append(", describedBy=").append(describedBy)
                .append(", resourceBundle=").append(resourceBundle);
    }
}
