/*
 * Injectable ObjectStatementGenerator with no logic or state of its own. Every method asks the
 * incoming metadata for its objectStatementGenerator, forwards the same arguments to it and
 * returns its result unchanged. The statement rules therefore come from whichever generator each
 * metadata object carries, so one injected instance can serve objects of different kinds.
 */
package oracle.dbtools.rest.resource.generator.object;

import jakarta.inject.Inject;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.rest.resource.generator.vectors.VectorSearchParameters;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCCallableGeneratorMetadata;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCObjectGeneratorMetadata;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCTabularGeneratorMetadata;

@Provides
public class ObjectStatements implements ObjectStatementGenerator {
	/**
	 * No-argument injectable constructor; there is nothing to inject, because all work is
	 * delegated on each call.
	 */
	@Inject
	public ObjectStatements() {
	}

	@Override
	public JDBCTabularGeneratorMetadata collectionQuery(JDBCTabularGeneratorMetadata metadata) {
		return getDelegate(metadata).collectionQuery(metadata);
	}

	@Override
	public JDBCTabularGeneratorMetadata deleteItem(JDBCTabularGeneratorMetadata metadata) {
		return getDelegate(metadata).deleteItem(metadata);
	}

	@Override
	public JDBCTabularGeneratorMetadata insertItem(JDBCTabularGeneratorMetadata metadata) {
		return getDelegate(metadata).insertItem(metadata);
	}

	@Override
	public JDBCTabularGeneratorMetadata itemQuery(JDBCTabularGeneratorMetadata metadata) {
		return getDelegate(metadata).itemQuery(metadata);
	}

	@Override
	public JDBCTabularGeneratorMetadata updateItem(JDBCTabularGeneratorMetadata metadata) {
		return getDelegate(metadata).updateItem(metadata);
	}

	@Override
	public JDBCTabularGeneratorMetadata upsertItem(JDBCTabularGeneratorMetadata metadata) {
		return getDelegate(metadata).upsertItem(metadata);
	}

	@Override
	public JDBCTabularGeneratorMetadata patchItem(JDBCTabularGeneratorMetadata metadata) {
		return getDelegate(metadata).patchItem(metadata);
	}

	@Override
	public JDBCTabularGeneratorMetadata patchCollection(JDBCTabularGeneratorMetadata metadata) {
		return getDelegate(metadata).patchCollection(metadata);
	}

	@Override
	public JDBCCallableGeneratorMetadata execute(JDBCCallableGeneratorMetadata metadata) {
		return getDelegate(metadata).execute(metadata);
	}

	@Override
	public JDBCCallableGeneratorMetadata execute(JDBCCallableGeneratorMetadata metadata,
			ImmutableMap<String, Object> parameters) {
		return getDelegate(metadata).execute(metadata, parameters);
	}

	/**
	 * Accepts both tabular and callable metadata, since each is a JDBCObjectGeneratorMetadata. The
	 * delegate is looked up on every call rather than cached, so each call follows the metadata
	 * passed in.
	 */
	private ObjectStatementGenerator getDelegate(JDBCObjectGeneratorMetadata metadata) {
		return metadata.objectStatementGenerator();
	}

	/**
	 * The search parameters are forwarded to the delegate as they are.
	 */
	@Override
	public JDBCTabularGeneratorMetadata vectorSearchQuery(JDBCTabularGeneratorMetadata metadata,
			VectorSearchParameters parameters) {
		return getDelegate(metadata).vectorSearchQuery(metadata, parameters);
	}
}
