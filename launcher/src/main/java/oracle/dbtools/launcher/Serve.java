package oracle.dbtools.launcher;

import static oracle.dbtools.launcher.StandaloneSettings.CONTEXT_PATH;
import static oracle.dbtools.launcher.StandaloneSettings.DOC_ROOT;
import static oracle.dbtools.launcher.StandaloneSettings.HTTPS_CERT;
import static oracle.dbtools.launcher.StandaloneSettings.HTTPS_CERT_KEY;
import static oracle.dbtools.launcher.StandaloneSettings.HTTPS_PORT;
import static oracle.dbtools.launcher.StandaloneSettings.HTTP_PORT;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.servlet.FilterRegistration;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.catalina.AccessLog;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.core.StandardServer;
import org.apache.catalina.servlets.DefaultServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.valves.ValveBase;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.apache.tomcat.util.net.SSLHostConfig;
import org.apache.tomcat.util.net.SSLHostConfigCertificate;
import org.apache.tomcat.websocket.server.WsFilter;
import org.apache.tomcat.websocket.server.WsSci;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.util.Validator;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.conf.oci.OCIConfiguration;
import oracle.dbtools.entrypoint.EntryPointModule;
import oracle.dbtools.entrypoint.WebApplicationRequestEntryPoint;
import oracle.dbtools.jdbc.pools.JDBCPoolLocator;
import oracle.dbtools.jdbc.pools.cloud.CloudPoolsModule;
import oracle.dbtools.jdbc.pools.cloud.CloudTenantMappingLoader;
import oracle.dbtools.jdbc.pools.local.LocalPoolsModule;
import oracle.dbtools.ocs.configuration.OrdsConfig;
import oracle.dbtools.ocs.configuration.PoolConfig;
import oracle.dbtools.ords.metrics.AccessLogRecord;
import oracle.dbtools.ords.metrics.LoggingMetricTransmitter;
import oracle.dbtools.ords.metrics.MetricReporter;
import oracle.dbtools.ords.metrics.StatusCodeList;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.rest.RESTfulServicesModule;
import oracle.dbtools.url.mapping.URLMappingFilter;
import oracle.dbtools.url.mapping.metadata.OrdsMetadataLoader;
import oracle.dbtools.websocket.WSApplicationContext;
import oracle.dbtools.websocket.WSEntryFilter;
import oracle.dbtools.websocket.WSStaticUtils;
import oracle.dbtools.websocket.WebSocketModule;
import sun.misc.Signal;

/**
 * The serve command: builds the program's components in the DI container from the settings of the
 * config folder (global/settings.xml, java.util.Properties XML) and serves every request through
 * the program's entry point on Tomcat, on 127.0.0.1 (over HTTPS too with standalone.https.port),
 * under the context path of standalone.context.path, each request routed first to its pool of the
 * config folder; the files of standalone.doc.root below /. Each answered request is counted in the
 * HTTP status metrics of its pool, sent every ten seconds and at the stop.
 */
public final class Serve {
    /**
     * One mapper for both the starting thread and the flusher thread. A configured Jackson
     * ObjectMapper can be shared across threads.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    private final Tomcat tomcat;
    private final Services services;
    private final MetricReporter metrics;
    private final ScheduledExecutorService flusher;
    private final Path baseDir;
    private final String contextPath;

    private Serve(Tomcat tomcat, Services services, MetricReporter metrics, Path baseDir, String contextPath) {
        this.tomcat = tomcat;
        this.services = services;
        this.metrics = metrics;
        this.baseDir = baseDir;
        this.contextPath = contextPath;
        // A single daemon thread: it does not keep the JVM alive. The metrics flush and the config
        // refresh, both scheduled on it, never run at the same time.
        this.flusher = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "metrics");
            thread.setDaemon(true);
            return thread;
        });
        // The first flush comes after ten seconds, then one every ten seconds.
        flusher.scheduleAtFixedRate(metrics::flush, 10, 10, TimeUnit.SECONDS);
    }

    /**
     * Serves until the program is stopped.
     *
     * @param port the port, or null for the setting standalone.http.port (default 8080)
     * @return the exit status
     */
    public static int run(Path config, Integer port, PrintStream out) throws IOException, LifecycleException {
        Serve serve = start(config, port);
        // Covers exits that bypass await. stop is synchronized and checks the server state, so the
        // later of the two calls does nothing.
        Runtime.getRuntime().addShutdownHook(new Thread(serve::stop));
        // Ctrl-C and kill stop the server ahead of the shutdown, whose log is closed: the last metrics are logged.
        for (String signal : new String[] {"INT", "TERM"}) {
            // These handlers replace the JVM's own for INT and TERM, so a signal only ends await.
            // run then stops the server and returns, and main's System.exit ends the process.
            Signal.handle(new Signal(signal), s -> ((StandardServer) serve.tomcat.getServer()).stopAwait());
        }
        out.println("Serving " + serve.url());
        // Blocks until a signal handler calls stopAwait.
        serve.tomcat.getServer().await();
        serve.stop();
        return 0;
    }

    /**
     * Starts serving.
     *
     * @param port the port, 0 for any free one, or null for the setting standalone.http.port
     *             (default 8080)
     */
    public static Serve start(Path config, Integer port) throws IOException, LifecycleException {
        SecureConfiguration settings = settings(config);
        OCIConfiguration cloud = cloud(config);
        if (cloud != null) {
            // The cloud settings are added after the config folder's settings. The cloud file's
            // global settings win over global/settings.xml.
            settings = ConfigurationMap.builder().add(settings).add(cloud.globalSettings()).build();
        }
        String contextPath = settings.get(CONTEXT_PATH, "/ords");
        if (!Validator.isValidContextPath(contextPath).isValid()) {
            throw new IllegalArgumentException("Invalid " + CONTEXT_PATH + ": " + contextPath);
        }
        // "/" becomes "" (the root context), and "/ords/" becomes "/ords". One trailing slash is
        // dropped.
        contextPath = contextPath.equals("/") ? "" : contextPath.replaceAll("/$", "");
        // The files take the root context "". With the context path itself at the root,
        // standalone.doc.root is ignored.
        String docRoot = contextPath.isEmpty() ? null : settings.get(DOC_ROOT);
        if (docRoot != null && !Files.isDirectory(Path.of(docRoot))) {
            throw new IllegalArgumentException(DOC_ROOT + " is not a folder: " + docRoot);
        }

        // Tomcat's working folder, deleted by stop.
        Path baseDir = Files.createTempDirectory("dbtools-serve");
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(baseDir.toString());
        Connector connector = new Connector();
        // An explicit port, including 0 for any free one, wins over standalone.http.port.
        connector.setPort(port != null ? port : port(HTTP_PORT, settings.get(HTTP_PORT, "8080")));
        // Makes a port that cannot be bound fail tomcat.start with a LifecycleException, handled
        // below, instead of only being logged.
        connector.setThrowOnFailure(true);
        // Listens on the loopback address only.
        connector.setProperty("address", "127.0.0.1");
        tomcat.setConnector(connector);
        // HTTPS is served only when standalone.https.port is set. The certificate and key paths
        // are taken from the current folder.
        if (settings.get(HTTPS_PORT) != null) {
            Connector https = new Connector();
            https.setPort(port(HTTPS_PORT, settings.get(HTTPS_PORT)));
            https.setThrowOnFailure(true);
            https.setProperty("address", "127.0.0.1");
            https.setProperty("SSLEnabled", "true");
            https.setScheme("https");
            https.setSecure(true);
            SSLHostConfig ssl = new SSLHostConfig();
            SSLHostConfigCertificate certificate = new SSLHostConfigCertificate(ssl, SSLHostConfigCertificate.Type.UNDEFINED);
            certificate.setCertificateFile(file(settings.get(HTTPS_CERT)));
            certificate.setCertificateKeyFile(file(settings.get(HTTPS_CERT_KEY)));
            ssl.addCertificate(certificate);
            https.addSslHostConfig(ssl);
            tomcat.getService().addConnector(https);
        }
        StandardContext context = context(tomcat, contextPath, null);
        if (docRoot != null) {
            // The docBase is made absolute, so it is not resolved against Tomcat's temporary base
            // folder.
            StandardContext files = context(tomcat, "", Path.of(docRoot).toAbsolutePath().toString());
            Tomcat.addServlet(files, "default", new DefaultServlet());
            files.addServletMappingDecoded("/", "default");
            files.addWelcomeFile("index.html");
            Tomcat.addDefaultMimeTypeMappings(files);
        }

        // Settings, cloud configuration and servlet context are bound before startup, so
        // components created at startup can receive them.
        Services services = services(config, settings);
        if (cloud != null) {
            // The cloud pools' module is used only when config.json exists.
            services.bind(OCIConfiguration.class, cloud).module(CloudPoolsModule.class);
        }
        services.bind(SecureConfiguration.class, settings);
        services.bind(ServletContext.class, context.getServletContext());
        services.startup();
        String name = WebApplicationRequestEntryPoint.class.getName();
        Tomcat.addServlet(context, name, services.newInstance(WebApplicationRequestEntryPoint.class));
        context.addServletMappingDecoded("/*", name);
        FilterDef routing = new FilterDef();
        routing.setFilterName(URLMappingFilter.class.getName());
        // The routing filter is mapped to every path, so each request is routed to its pool before
        // the entry point runs.
        routing.setFilter(services.acquire(URLMappingFilter.class));
        context.addFilterDef(routing);
        FilterMap everyRequest = new FilterMap();
        everyRequest.setFilterName(routing.getFilterName());
        everyRequest.addURLPattern("/*");
        context.addFilterMap(everyRequest);
        // WsSci registers Tomcat's WsFilter. It must run before the realtime initializer, which
        // looks that filter up by class name.
        context.addServletContainerInitializer(new WsSci(), null);
        context.addServletContainerInitializer((types, servletContext) -> realtime(servletContext, services), null);

        MetricReporter metrics = new MetricReporter(new LoggingMetricTransmitter(), "", new StatusCodeList(), null,
                false);
        // The valve sits on the engine, so requests to both the context path and the files are
        // counted.
        tomcat.getEngine().getPipeline().addValve(new AccessLogMetrics(metrics));
        try {
            tomcat.start();
        } catch (LifecycleException e) {
            // The deepest cause, such as the bind failure, is the one reported.
            Throwable cause = e;
            while (cause.getCause() != null) {
                cause = cause.getCause();
            }
            String at = "";
            // Names the port of the last connector found in the FAILED state, if any.
            for (Connector failed : tomcat.getService().findConnectors()) {
                at = failed.getState() == LifecycleState.FAILED ? " at port " + failed.getPort() : at;
            }
            throw new IllegalStateException("Cannot serve on 127.0.0.1" + at, cause);
        }
        // The refresh is scheduled on the same single-thread flusher as the metrics.
        return new Serve(tomcat, services, metrics, baseDir, contextPath).refreshing(config, cloud);
    }

    /**
     * Hands the pools of config.json to the REST metadata and, every configRefreshInterval of its
     * global settings, reads the file again, holds it as the cloud configuration, routes its pools and
     * hands on its changed, added and removed pools to the REST metadata. A file whose pools cannot be
     * routed changes nothing.
     */
    private Serve refreshing(Path config, OCIConfiguration cloud) {
        Map<String, JsonNode> pools = new HashMap<>();
        // Remembers the starting pools by route value as JSON trees, which later reads are
        // compared with.
        for (PoolConfig pool : cloud == null ? List.<PoolConfig>of() : pools(cloud)) {
            OrdsMetadataLoader.refresh(pool);
            pools.put(pool.getPoolRouteValue(), JSON.valueToTree(pool));
        }
        String interval = cloud == null ? null : cloud.getInstanceConfiguration().getGlobal().getConfigRefreshInterval();
        // No interval, or one of zero, turns refreshing off.
        long millis = interval == null ? 0 : TimeDuration.parse(interval).convertTo(TimeUnit.MILLISECONDS);
        if (millis > 0) {
            // With a fixed delay, the next read starts one interval after the last one ended.
            flusher.scheduleWithFixedDelay(() -> {
                try {
                    Map<String, JsonNode> read = new HashMap<>();
                    // Kept so the held configuration can be restored when the new pools cannot be
                    // routed.
                    OrdsConfig held = cloud.getInstanceConfiguration();
                    // The instance configuration is swapped inside the same OCIConfiguration
                    // object that is bound in the container. A file that cannot be read throws
                    // here, before anything changes.
                    cloud.setInstanceConfiguration(cloud(config).getInstanceConfiguration());
                    try {
                        services.acquire(CloudTenantMappingLoader.class).refresh();
                    } catch (RuntimeException e) {
                        cloud.setInstanceConfiguration(held);
                        // Rethrown, so the comparison below is skipped and the REST metadata keeps
                        // its pools.
                        throw e;
                    }
                    for (PoolConfig pool : pools(cloud)) {
                        JsonNode json = JSON.valueToTree(pool);
                        // Each pool read is removed from the map, so what is left afterwards are
                        // the pools no longer in the file.
                        JsonNode before = pools.remove(pool.getPoolRouteValue());
                        if (before == null) {
                            // A new route is added with setPoolConfig. A changed one is refreshed.
                            // An equal one is left alone.
                            OrdsMetadataLoader.setPoolConfig(pool);
                        } else if (!before.equals(json)) {
                            OrdsMetadataLoader.refresh(pool);
                        }
                        read.put(pool.getPoolRouteValue(), json);
                    }
                    pools.keySet().forEach(OrdsMetadataLoader::deletePool);
                    pools.clear();
                    pools.putAll(read);
                } catch (RuntimeException e) {
                    Log.of(Serve.class.getName()).warning(e);
                }
            }, millis, millis, TimeUnit.MILLISECONDS);
        }
        return this;
    }

    /**
     * @return the port number of the value
     * @throws IllegalArgumentException when the value is not a number from 0 to 65535
     */
    static int port(String name, String value) {
        // At most five digits, so parseInt cannot overflow. "65536" fails the range check, "-1"
        // and "+80" fail the pattern, and "00080" gives 80.
        if (value == null || !value.matches("\\d{1,5}") || Integer.parseInt(value) > 65535) {
            throw new IllegalArgumentException(name + " needs a port number from 0 to 65535: \"" + value + "\"");
        }
        return Integer.parseInt(value);
    }

    /** The file's path from the current folder, as that of standalone.doc.root, or null */
    private static String file(String path) {
        return path == null ? null : Path.of(path).toAbsolutePath().toString();
    }

    private static List<PoolConfig> pools(OCIConfiguration cloud) {
        // A file without pools gives an empty list.
        return cloud.getInstanceConfiguration().getPools() == null ? List.of() : cloud.getInstanceConfiguration().getPools();
    }

    private static StandardContext context(Tomcat tomcat, String path, String docBase) {
        StandardContext context = (StandardContext) tomcat.addContext(path, docBase);
        // Nothing is deployed, so the class loader checks at the stop that need --add-opens are off.
        context.setClearReferencesObjectStreamClassCaches(false);
        context.setClearReferencesRmiTargets(false);
        context.setClearReferencesThreadLocals(false);
        return context;
    }

    /**
     * @param settings the settings' values; null when only their declarations are needed
     * @return the container of the program's components, those of the config folder's pools among
     *         them
     */
    static Services services(Path config, SecureConfiguration settings) {
        // The config command passes null settings, since it needs only the settings' declarations.
        Services services = new Services(settings).module(EntryPointModule.class).module(LocalPoolsModule.class);
        services.module(RESTfulServicesModule.class);
        services.module(WebSocketModule.class).register(StandaloneSettings.class);
        // The container is bound to itself, so components can acquire it.
        services.bind(Services.class, services);
        services.bind(ConfigurationContext.class, ConfigurationContext.of(config));
        return services;
    }

    /**
     * The realtime socket, ws://host/context/baas-realtime/schema-path: the token check, then the
     * upgrade, both ahead of the routing of requests to pools (the socket finds its pool by the schema
     * path).
     */
    private static void realtime(ServletContext context, Services services) {
        // Gives the WebSocket classes the container through the servlet context attribute.
        context.setAttribute(ApplicationContext.APPLICATION_CONTEXT, (ApplicationContext) () -> services);
        String sockets = WSStaticUtils.SOCKET_PREFIX + "*";
        WSApplicationContext.using(context).addFilter(sockets, WSEntryFilter.class).build();
        for (FilterRegistration filter : context.getFilterRegistrations().values()) {
            if (WsFilter.class.getName().equals(filter.getClassName())) {
                // With isMatchAfter false, Tomcat puts this mapping ahead of those added with
                // addFilterMap. The upgrade on socket paths therefore comes before the routing
                // filter.
                filter.addMappingForUrlPatterns(null, false, sockets);
            }
        }
    }

    /** The port served, the one chosen when 0 was asked */
    public int port() {
        // The actual local port, which differs from the configured one when 0 was asked.
        return tomcat.getConnector().getLocalPort();
    }

    /** The URL of the context path, ending in a slash */
    public String url() {
        return "http://127.0.0.1:" + port() + contextPath + "/";
    }

    public synchronized void stop() {
        try {
            // Only the first call does the work. After destroy the server is no longer available,
            // so the shutdown hook's later call does nothing.
            if (tomcat.getServer().getState().isAvailable()) {
                // Tomcat stops first, so no request is counted after the last flush.
                tomcat.stop();
                tomcat.destroy();
                // The flusher is stopped before the final flush, so a scheduled flush or refresh
                // cannot run alongside it.
                flusher.shutdownNow();
                metrics.flush();
                services.shutdown();
                try (Stream<Path> files = Files.walk(baseDir)) {
                    // Reverse order deletes the files before their folders. A file that cannot be
                    // deleted is left in place.
                    files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
                }
            }
        } catch (LifecycleException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the cloud configuration of the file config.json of the config folder, whose global
     *         settings win over global/settings.xml and whose pools serve the requests; null when
     *         there is no such file
     * @throws IllegalArgumentException listing every problem of the file
     */
    private static OCIConfiguration cloud(Path config) {
        try {
            // A missing file gives null. An unreadable or invalid one becomes an
            // IllegalArgumentException, which Main prints and exits with 2.
            return OCIConfiguration.read(config.resolve(OCIConfiguration.CONFIG_FOLDER_FILE));
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * @return the settings of the file global/settings.xml of the config folder; none when it is
     *         missing
     */
    static SecureConfiguration settings(Path config) throws IOException {
        // The folder must exist, although global/settings.xml in it may be missing.
        if (config == null || !Files.isDirectory(config)) {
            throw new IllegalArgumentException("serve needs --config DIR, an existing folder: " + config);
        }
        return ConfigurationMap.read(config.resolve("global").resolve("settings.xml"));
    }

    /** Feeds the metrics with a record of each request answered */
    private static final class AccessLogMetrics extends ValveBase implements AccessLog {
        private final MetricReporter metrics;

        AccessLogMetrics(MetricReporter metrics) {
            // true marks the valve as supporting asynchronous requests.
            super(true);
            this.metrics = metrics;
        }

        @Override
        public void invoke(Request request, Response response) throws IOException, ServletException {
            // Only passes the request on. The counting happens in log, which Tomcat calls once
            // each request is answered.
            getNext().invoke(request, response);
        }

        @Override
        public void log(Request request, Response response, long time) {
            int status = response.getStatus();
            // The routing sets the pool as a request attribute. When no pool was found, the
            // record's pdb is null.
            JDBCPoolLocator pool = (JDBCPoolLocator) request.getAttribute(JDBCPoolLocator.class.getName());
            String pdb = pool == null ? null : pool.id();
            String path = request.getRequestURI();
            // The values are captured now, because the record is read later.
            long now = System.currentTimeMillis();
            metrics.emit(new AccessLogRecord() {
                @Override
                public int statusCode() {
                    return status;
                }

                @Override
                public String pdb() {
                    return pdb;
                }

                @Override
                public String getRequestPath() {
                    return path;
                }

                @Override
                public long responseTime() {
                    return time;
                }

                @Override
                public long timestamp() {
                    return now;
                }
            });
        }

        /**
         * Request attributes are not used, so the setting is ignored.
         */
        @Override
        public void setRequestAttributesEnabled(boolean enabled) {
        }

        @Override
        public boolean getRequestAttributesEnabled() {
            return false;
        }
    }
}
