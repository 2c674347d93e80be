package oracle.dbtools.apex;

import java.util.Collections;

import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * The PL/SQL gateway; not served yet, so nothing is registered.
 */
public class PLSQLGatewayModule implements DependencyInjectionModule {
    @Override
    public TypeReflections types() {
        // A new empty iterator on each call: this module registers no types.
        return Collections::emptyIterator;
    }
}
