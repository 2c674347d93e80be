package oracle.dbtools.plugin.api.di;

/**
 * The modules a module needs.
 */
public interface ModuleDependencies extends Iterable<Class<?>> {
}
