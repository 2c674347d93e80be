package oracle.dbtools.common.jdbc;

import java.util.Collections;

import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * The shared JDBC helpers modules may need; they are used directly, so none is registered.
 */
public class JDBCCommonModule implements DependencyInjectionModule {
	@Override
	public TypeReflections types() {
		// The empty iterator registers no types, so injection finds none of these helpers.
		return Collections::emptyIterator;
	}
}
