package oracle.dbtools.cache;

import java.util.Collections;

import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * The caches modules may need; {@link CacheConfigurations} comes with the URL mapping module, so
 * none is registered here.
 */
public class CacheModule implements DependencyInjectionModule {
    @Override
    public TypeReflections types() {
        // An empty iterator, so this module registers no types of its own.
        return Collections::emptyIterator;
    }
}
