package oracle.dbtools.common;

import java.util.Collections;

import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * The shared components modules may need; the shared types here are used directly, so none is
 * registered.
 */
public class CommonModule implements DependencyInjectionModule {
    @Override
    public TypeReflections types() {
        // Each call gives a new empty iterator, so this module registers no type with the
        // container.
        return Collections::emptyIterator;
    }
}
