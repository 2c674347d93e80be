package oracle.dbtools.auth;

import java.util.Collections;

import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * Authentication and authorization of requests; none yet, so every resource is public.
 */
public class AuthModule implements DependencyInjectionModule {
	@Override
	public TypeReflections types() {
		// Each call returns a new empty iterator, so the module registers no classes.
		return Collections::emptyIterator;
	}
}
