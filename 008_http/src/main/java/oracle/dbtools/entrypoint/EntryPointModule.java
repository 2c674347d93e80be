package oracle.dbtools.entrypoint;

import oracle.dbtools.http.HttpModule;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.ModuleDependencies;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * The dispatcher that serves every request, with the HTTP module it needs.
 */
public class EntryPointModule implements DependencyInjectionModule {
    @Override
    public ModuleDependencies dependencies() {
        // The dispatcher is injected with the error response format named by HttpSettings, which
        // HttpModule provides.
        return DependencyInjectionModule.requires(HttpModule.class);
    }

    @Override
    public TypeReflections types() {
        // Only the dispatcher is registered here.
        return DependencyInjectionModule.types(WebApplicationRequestDispatcher.class);
    }
}
