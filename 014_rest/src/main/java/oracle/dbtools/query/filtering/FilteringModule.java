/*
 * Registers ClauseBuilder with dependency injection, so the JSON filter builder can be injected
 * where rows are filtered.
 */
package oracle.dbtools.query.filtering;

import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * Filters of rows written as JSON.
 */
public class FilteringModule implements DependencyInjectionModule {
    @Override
    public TypeReflections types() {
        return DependencyInjectionModule.types(ClauseBuilder.class);
    }
}
