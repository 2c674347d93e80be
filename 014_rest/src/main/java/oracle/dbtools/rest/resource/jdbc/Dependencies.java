/*
 * Holds the four services that the result-set JSON writers share. The provider builds one
 * instance, hands it to every builder, and each builder passes it on to the writer it builds.
 */
package oracle.dbtools.rest.resource.jdbc;

import oracle.dbtools.json.JSONProvider;
import oracle.dbtools.plugin.api.pagination.Pagination;
import oracle.dbtools.rest.resource.ResourceIdentifiersProvider;

/**
 * What the JSON writers of result sets use.
 */
final class Dependencies {
    final ResourceIdentifiersProvider ids;
    final JSONProvider json;
    final ResultSets resultSets;
    final Pagination pagination;

    Dependencies(ResourceIdentifiersProvider ids, JSONProvider json, ResultSets resultSets, Pagination pagination) {
        this.ids = ids;
        this.json = json;
        this.resultSets = resultSets;
        this.pagination = pagination;
    }
}
