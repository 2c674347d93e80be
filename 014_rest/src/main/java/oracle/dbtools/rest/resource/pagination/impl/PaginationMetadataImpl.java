package oracle.dbtools.rest.resource.pagination.impl;

import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;

/**
 * The paging of a resource: its page size and how pages are chosen.
 */
public record PaginationMetadataImpl(long limit, PaginationStrategy strategy) implements PaginationMetadata {
}
