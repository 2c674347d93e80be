/*
 * Builds a fresh service container per case, registering test servlets with path templates, two
 * dispatch hooks, and settings from a map. It then sends GET requests through
 * WebApplicationRequestDispatcher and checks response statuses together with the shared EVENTS
 * list. Every servlet and hook records its name in EVENTS, so the list shows what ran and in which
 * order. The cases cover template choice, a feature switch, hook order, and the transport policy
 * of a secure resource.
 */
package oracle.dbtools.entrypoint;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.TextImpl;
import oracle.dbtools.common.TextOrTextSecret;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.conf.ConfigurationBase;
import oracle.dbtools.http.dispatch.hooks.DispatchHook;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.servlet.SyntheticHttpResponse;
import oracle.dbtools.http.servlet.SyntheticRequest;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.security.annotations.TransportPolicy;

class DispatchTest {
    /**
     * Static and shared by all cases, so clear must run before each one.
     */
    static final List<String> EVENTS = new ArrayList<>();
    /**
     * Plain http, so requests built on it are not secure.
     */
    static final URI BASE = URI.create("http://127.0.0.1:8080/ords");

    @Provides
    @Dispatches(@PathTemplate(name = "api", value = "/items/{id}"))
    static class ItemServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            EVENTS.add("item");
        }
    }

    /**
     * A literal path that /items/{id} would also match; the first case expects it to win for
     * /items/special.
     */
    @Provides
    @Dispatches(@PathTemplate(name = "api", value = "/items/special"))
    static class SpecialServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            EVENTS.add("special");
        }
    }

    /**
     * The first case expects this to answer /hr/_/check/ but not /_/check/.
     */
    @Provides
    @Dispatches(@PathTemplate(name = "resources", value = "/_/check/"))
    static class SchemaServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            EVENTS.add("schema");
        }
    }

    /**
     * Left out of dispatch unless the "feature.x" setting is "true".
     */
    @Provides
    @EnabledBy("feature.x")
    @Dispatches(@PathTemplate(name = "api", value = "/feature"))
    static class FeatureServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            EVENTS.add("feature");
        }
    }

    /**
     * Needs a secure transport; the third case checks what happens over plain http.
     */
    @Provides
    @Dispatches(@PathTemplate(name = "api", value = "/secure", transport = TransportPolicy.SECURE))
    static class SecureServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            EVENTS.add("secure");
        }
    }

    /**
     * Returns the request unchanged, so it only records its turn.
     */
    @Provides
    @Priority(5)
    static class LowHook implements DispatchHook {
        @Override
        public HttpServletRequest before(Servlet servlet, HttpServletRequest request, HttpServletResponse response) {
            EVENTS.add("low");
            return request;
        }
    }

    @Provides
    @Priority(100)
    static class HighHook implements DispatchHook {
        @Override
        public HttpServletRequest before(Servlet servlet, HttpServletRequest request, HttpServletResponse response) {
            EVENTS.add("high");
            return request;
        }
    }

    @BeforeEach
    void clear() {
        EVENTS.clear();
    }

    @Test
    void requestGoesToTheMostSpecificMatchingTemplate() throws Exception {
        Services services = services(Map.of());
        assertEquals(200, get(services, "/items/special").getStatus());
        assertEquals(200, get(services, "/items/7").getStatus());
        assertEquals(200, get(services, "/hr/_/check/").getStatus());
        // Hook names are filtered out because the hooks run on every dispatch.
        assertEquals(List.of("special", "item", "schema"), EVENTS.stream().filter(e -> !e.equals("high") && !e.equals("low")).toList());
        // A deeper path than /items/{id} matches no template.
        assertEquals(404, get(services, "/items/7/more").getStatus());
        assertEquals(404, get(services, "/_/check/").getStatus());
        assertEquals(404, get(services, "/feature").getStatus());
        assertEquals(200, get(services(Map.of("feature.x", "true")), "/feature").getStatus());
    }

    @Test
    void hooksRunHighestPriorityFirstBeforeTheServlet() throws Exception {
        get(services(Map.of()), "/items/1");
        // Expects hooks in descending priority, 100 before 5, and both before the servlet.
        assertEquals(List.of("high", "low", "item"), EVENTS);
    }

    @Test
    void secureResourceRefusesPlainHttpUnlessVerificationIsOff() throws Exception {
        SyntheticHttpResponse refused = get(services(Map.of()), "/secure");
        assertEquals(403, refused.getStatus());
        // Empty also means that neither hook ran before the refusal.
        assertEquals(List.of(), EVENTS);

        SyntheticHttpResponse https = new SyntheticHttpResponse();
        // The https base makes SyntheticRequest.isSecure true, so the same path is served.
        services(Map.of()).acquire(WebApplicationRequestDispatcher.class).service(config(),
                new SyntheticRequest("GET", URI.create("https://127.0.0.1/ords"), "/secure", StreamCopy.emptyStream(),
                        new String[0]), https);
        assertEquals(200, https.getStatus());
        // Turning verifySSL off lets plain http through.
        assertEquals(200, get(services(Map.of("security.verifySSL", "false")), "/secure").getStatus());
    }

    private static Services services(Map<String, String> settings) {
        SecureConfiguration configuration = new ConfigurationBase() {
            @Override
            public TextOrTextSecret getTextOrTextSecret(String name) {
                // Unknown names answer null, as if never configured.
                return settings.containsKey(name) ? new TextImpl(settings.get(name)) : null;
            }

            @Override
            public Iterable<String> propertyNames() {
                return settings.keySet();
            }
        };
        Services services = new Services(configuration).module(EntryPointModule.class);
        for (Class<?> type : List.of(ItemServlet.class, SpecialServlet.class, SchemaServlet.class,
                FeatureServlet.class, SecureServlet.class, LowHook.class, HighHook.class)) {
            services.register(type);
        }
        // The container, its configuration and a servlet context are bound so dispatch code can
        // acquire them.
        services.bind(Services.class, services);
        services.bind(SecureConfiguration.class, configuration);
        services.bind(ServletContext.class, empty(ServletContext.class));
        return services;
    }

    /**
     * Builds the request on BASE with the given header pairs and returns the response filled in by
     * dispatch.
     */
    private static SyntheticHttpResponse get(Services services, String path, String... headers) throws Exception {
        HttpRequests requests = services.acquire(HttpRequests.class);
        HttpServletRequest request = requests.get(BASE, path, headers);
        SyntheticHttpResponse response = requests.response(request);
        services.acquire(WebApplicationRequestDispatcher.class).service(config(), request, response);
        return response;
    }

    private static ServletConfig config() {
        return empty(ServletConfig.class);
    }

    /**
     * Unlike SyntheticRequest.empty, every method answers null, so a method returning a primitive
     * would throw NullPointerException.
     */
    private static <T> T empty(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> null));
    }
}
