/*
 * Registers servlet filters and one WebSocket server endpoint on a servlet context. Callers start
 * with using(ctx), queue filter classes with addFilter, and then call build(), whose constructor
 * maps each filter to its URL pattern and then registers the endpoint. The endpoint uses
 * WebSocketConfigurator, built from the application's services, to create WebSocketHandler
 * instances and to adjust each handshake. Endpoint registration needs the ApplicationContext to be
 * stored already as a context attribute; without it, no endpoint is added and nothing is logged.
 */
package oracle.dbtools.websocket;

import static oracle.dbtools.websocket.WSStaticUtils.SOCKET_PREFIX;

import java.util.ArrayList;
import java.util.Collections;

import javax.servlet.Filter;
import javax.servlet.FilterRegistration;
import javax.servlet.ServletContext;
import javax.websocket.DeploymentException;
import javax.websocket.server.ServerContainer;
import javax.websocket.server.ServerEndpointConfig;

import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.plugin.api.logging.Log;

public class WSApplicationContext {

    private final ServletContext context;

    private WSApplicationContext(ServletContext context, ArrayList<FilterMapping> filters) {
        this.context = context;
        for (FilterMapping filter : filters) {
            // Each filter is registered under its class name. Passing false for isMatchAfter
            // places the mapping ahead of any mappings declared in the deployment descriptor, and
            // null dispatcher types mean it applies to REQUEST dispatches only.
            FilterRegistration.Dynamic filterReg = context.addFilter(
                filter.getFilter().getName(), filter.getFilter()
            );
            filterReg.addMappingForUrlPatterns(null, false, new String[] {
                filter.getMapping()
            });
        }
        // The endpoint is registered only after all filters are mapped, and all of this must run
        // while the servlet context is still being initialized.
        wsEndpointRegistration();
    }

    private void wsEndpointRegistration() {
        ServerContainer container = (ServerContainer) context.getAttribute(ServerContainer.class.getName());
        ApplicationContext app = (ApplicationContext) context.getAttribute(ApplicationContext.APPLICATION_CONTEXT);
        if (app == null) {
            // fail silently
            return;
        }
        Log logger = app.services().acquire(Log.class);
        // 10 * 60 * 1000 = 600000 ms, so a session idle for ten minutes is closed; text messages
        // are buffered up to 128 * 1024 = 131072 bytes.
        container.setDefaultMaxSessionIdleTimeout(10 * 60 * 1000);
        container.setDefaultMaxTextMessageBufferSize(128 * 1024);
        try {
            // The template gives a single endpoint under /baas-realtime/ whose last path segment
            // is bound to resourcePath.
            container.addEndpoint(
                ServerEndpointConfig.Builder
                    .create(WebSocketHandler.class, SOCKET_PREFIX + "{resourcePath}")
                    .configurator(new WebSocketConfigurator(app.services()))
                    .build()
            );
            logger.finer("Initialized WebSocketEndpoint");
        } catch (DeploymentException x) {
            // A deployment failure is only logged at finer level, so the context keeps starting
            // without the endpoint.
            logger.finer("Failed to initialize WebSocketEndpoint");
            logger.finer(x);
        }
    }

    public static Builder using(ServletContext ctx) {
        return new Builder(ctx);
    }

    public static class Builder {

        private final ServletContext context;
        private final ArrayList<FilterMapping> filters;

        Builder(ServletContext ctx) {
            this.context = ctx;
            this.filters = new ArrayList<>();
        }

        public Builder addFilter(String urlPattern, Class<? extends Filter> filter) {
            this.filters.add(new FilterMapping(urlPattern, filter));
            return this;
        }

        public WSApplicationContext build() {
            // Reverses the list in place, so filters are registered in the opposite order to the
            // addFilter calls; calling build() a second time would reverse them back.
            Collections.reverse(filters);
            return new WSApplicationContext(context, filters);
        }

    }

    private static class FilterMapping {

        private final String urlMapping;
        private final Class<? extends Filter> filter;

        FilterMapping(String urlMapping, Class<? extends Filter> filter) {
            this.urlMapping = urlMapping;
            this.filter = filter;
        }

        public String getMapping() {
            return urlMapping;
        }

        public Class<? extends Filter> getFilter() {
            return filter;
        }
    }

}
