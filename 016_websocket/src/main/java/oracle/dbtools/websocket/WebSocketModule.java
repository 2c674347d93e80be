package oracle.dbtools.websocket;

import oracle.dbtools.entrypoint.EntryPointModule;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.ModuleDependencies;
import oracle.dbtools.plugin.api.types.TypeReflections;
import oracle.dbtools.websocket.cqn.CQNModule;
import oracle.dbtools.websocket.handlers.MessageHandlerFactory;

/**
 * The realtime socket: its endpoint, its message handlers and the token check servlet. The pools'
 * data sources (JDBCDataSources) come from the module that routes requests to the pools.
 */
public class WebSocketModule implements DependencyInjectionModule {
    @Override
    public ModuleDependencies dependencies() {
        // The modules this one requires are named here.
        return DependencyInjectionModule.requires(EntryPointModule.class, CQNModule.class);
    }

    @Override
    public TypeReflections types() {
        // Only these types are registered from this module, so a new handler or servlet must be
        // added here.
        return DependencyInjectionModule.types(WebSocketHandler.class, MessageHandlerFactory.class,
                WSCheckServlet.class);
    }
}
