package oracle.dbtools.plugin.api.di;

import java.util.List;

import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * A group of classes that the container registers together, with the modules they need.
 */
public interface DependencyInjectionModule {

    /**
     * With no override a module needs no other module.
     */
    default ModuleDependencies dependencies() {
        return requires();
    }

    TypeReflections types();

    static ModuleDependencies requires(Class<?>... modules) {
        // List.of throws NullPointerException when any class given is null.
        return List.of(modules)::iterator;
    }

    static TypeReflections types(Class<?>... types) {
        return List.of(types)::iterator;
    }
}
