package oracle.dbtools.http;

import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.settings.HttpSettings;
import oracle.dbtools.http.transport.TransportValidation;
import oracle.dbtools.http.transport.TransportValidationHook;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * The HTTP settings, the transport check and the making of requests the program dispatches itself.
 */
public class HttpModule implements DependencyInjectionModule {
    @Override
    public TypeReflections types() {
        // Every type registered here becomes available to modules that require HttpModule.
        return DependencyInjectionModule.types(HttpSettings.class, TransportValidation.class,
                TransportValidationHook.class, HttpRequests.class);
    }
}
