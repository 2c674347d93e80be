package oracle.dbtools.conf;

import java.util.Collections;

import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * The configuration modules may need; the settings themselves are given to the container, so none
 * is registered.
 */
public class ConfModule implements DependencyInjectionModule {
    @Override
    public TypeReflections types() {
        // Each call hands back an empty iterator, so this module contributes no types.
        return Collections::emptyIterator;
    }
}
