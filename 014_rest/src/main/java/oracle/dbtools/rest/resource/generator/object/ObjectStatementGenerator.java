/*
 * Contract for producing statement metadata for each REST operation on a database object. Each
 * tabular method takes tabular metadata and returns metadata of the same type for one operation: a
 * collection or item query, an insert, update, upsert or delete, a patch of an item or a
 * collection, or a vector search driven by search parameters. The two execute methods do the same
 * for callable metadata, and one of them also receives a map of named parameter values.
 */
package oracle.dbtools.rest.resource.generator.object;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.rest.resource.generator.vectors.VectorSearchParameters;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCCallableGeneratorMetadata;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCTabularGeneratorMetadata;

public interface ObjectStatementGenerator {
	JDBCTabularGeneratorMetadata collectionQuery(@SuppressWarnings("exports") JDBCTabularGeneratorMetadata metadata);

	JDBCTabularGeneratorMetadata deleteItem(@SuppressWarnings("exports") JDBCTabularGeneratorMetadata metadata);

	JDBCTabularGeneratorMetadata insertItem(@SuppressWarnings("exports") JDBCTabularGeneratorMetadata metadata);

	JDBCTabularGeneratorMetadata itemQuery(@SuppressWarnings("exports") JDBCTabularGeneratorMetadata metadata);

	JDBCTabularGeneratorMetadata updateItem(@SuppressWarnings("exports") JDBCTabularGeneratorMetadata metadata);

	JDBCTabularGeneratorMetadata upsertItem(@SuppressWarnings("exports") JDBCTabularGeneratorMetadata metadata);

	JDBCTabularGeneratorMetadata patchItem(@SuppressWarnings("exports") JDBCTabularGeneratorMetadata metadata);

	JDBCTabularGeneratorMetadata patchCollection(@SuppressWarnings("exports") JDBCTabularGeneratorMetadata metadata);

	JDBCCallableGeneratorMetadata execute(@SuppressWarnings("exports") JDBCCallableGeneratorMetadata metadata);

	JDBCCallableGeneratorMetadata execute(@SuppressWarnings("exports") JDBCCallableGeneratorMetadata metadata,
			@SuppressWarnings("exports") ImmutableMap<String, Object> parameters);
	JDBCTabularGeneratorMetadata vectorSearchQuery(@SuppressWarnings("exports") JDBCTabularGeneratorMetadata metadata, @SuppressWarnings("exports") VectorSearchParameters parameters);
}
