/*
 * Registers JSONProvider with the dependency injection container as the one type this module
 * contributes.
 */
package oracle.dbtools.json;

import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * Reading and writing JSON.
 */
public class JSONModule implements DependencyInjectionModule {
    @Override
    public TypeReflections types() {
        return DependencyInjectionModule.types(JSONProvider.class);
    }
}
