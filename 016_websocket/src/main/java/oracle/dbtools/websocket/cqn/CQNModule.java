package oracle.dbtools.websocket.cqn;

import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * The registrations of queries with the database, per schema, and the polling for their changes.
 */
public class CQNModule implements DependencyInjectionModule {
    @Override
    public TypeReflections types() {
        // Lists this module's classes for the DI container to create and inject.
        return DependencyInjectionModule.types(CQNSettings.class, CQNPullRegistration.class,
                PullNotificationScheduler.class, SchemaMappings.class);
    }
}
