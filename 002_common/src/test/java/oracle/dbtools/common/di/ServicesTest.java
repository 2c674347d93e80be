/*
 * Builds a small object graph with Services from one module and checks the container's rules.
 * These are shared application-scoped instances, settings taken from the configuration with
 * declared defaults as fallback, null for optional parameters that nothing provides, priority
 * order among providers of one interface, the list of declared settings, and lifecycle calls. The
 * test and the components share state only through the static EVENTS list, which Scheduler fills
 * on startup and shutdown.
 */
package oracle.dbtools.common.di;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.TextImpl;
import oracle.dbtools.common.TextOrTextSecret;
import oracle.dbtools.conf.ConfigurationBase;
import oracle.dbtools.plugin.api.Lifecycle;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;

import org.junit.jupiter.api.Test;

class ServicesTest {
    /**
     * The list is static so that container-built Scheduler instances can record into it; it is
     * cleared before startup so only lifecycle calls are counted.
     */
    static final List<String> EVENTS = new ArrayList<>();

    interface Hook {
    }

    @Provides
    @Priority(10)
    static class LowHook implements Hook {
    }

    @Provides
    @Priority(1000)
    static class HighHook implements Hook {
    }

    /**
     * The class is abstract, so it cannot be instantiated; it only declares the settings whose
     * keys the constructor parameters below name.
     */
    @Provides
    abstract static class Settings {
        @Named("pool.size")
        private static final ConfigurationSetting POOL_SIZE = ConfigurationSetting.setting(10);
        /**
         * The test's configuration gives no poll.rate, so the injected rate comes from this
         * default: 2 s, which Scheduler converts to 2 seconds.
         */
        @Named("poll.rate")
        private static final ConfigurationSetting POLL_RATE = ConfigurationSetting.setting(TimeDuration.parse("2s"));
    }

    /**
     * Because this is application scoped, the Handlers from acquire and from newInstance receive
     * the same Scheduler.
     */
    @Provides
    @ApplicationScoped
    static class Scheduler implements Lifecycle {
        final int size;
        final long rate;

        /**
         * The configured text "4" is converted to int for pool.size and replaces the declared
         * default of 10.
         */
        @Inject
        Scheduler(@Named("pool.size") int size, @Named("poll.rate") TimeDuration rate) {
            this.size = size;
            this.rate = rate.convertTo(TimeUnit.SECONDS);
        }

        @Override
        public void startup() {
            EVENTS.add("start " + size);
        }

        @Override
        public void shutdown() {
            EVENTS.add("stop");
        }
    }

    @Provides
    static class Handler {
        final Scheduler scheduler;
        final Hook hook;
        final Runnable missing;

        @Inject
        Handler(Scheduler scheduler, Hook hook, @Optional Runnable missing) {
            this.scheduler = scheduler;
            this.hook = hook;
            this.missing = missing;
        }
    }

    @Provides
    static class Module implements DependencyInjectionModule {
        @Override
        public TypeReflections types() {
            return DependencyInjectionModule.types(LowHook.class, HighHook.class, Settings.class, Scheduler.class, Handler.class);
        }
    }

    /**
     * A configuration over a fixed map: names come from its keys, and a missing name gives null,
     * so the setting's declared default applies.
     */
    static SecureConfiguration config(Map<String, String> values) {
        return new ConfigurationBase() {
            @Override
            public Iterable<String> propertyNames() {
                return values.keySet();
            }

            @Override
            public TextOrTextSecret getTextOrTextSecret(String name) {
                return values.containsKey(name) ? new TextImpl(values.get(name)) : null;
            }
        };
    }

    @Test
    void buildsASmallGraph() {
        Services services = new Services(config(Map.of("pool.size", "4"))).module(Module.class);

        Handler first = services.acquire(Handler.class);
        // newInstance builds a new Handler even though acquire already made one, while its
        // application-scoped Scheduler is still shared.
        Handler second = services.newInstance(Handler.class);

        assertNotSame(first, second);
        assertSame(first.scheduler, second.scheduler);
        assertEquals(4, first.scheduler.size);
        assertEquals(2, first.scheduler.rate);
        assertNull(first.missing);
        assertSame(HighHook.class, first.hook.getClass());
        // acquireAll orders providers from the highest priority down, so 1000 comes before 10.
        assertEquals(List.of(HighHook.class, LowHook.class),
                services.acquireAll(Hook.class).stream().map(Object::getClass).collect(Collectors.toList()));
        // Comparing lists checks order too, so the keys must come back in the order Settings
        // declares them.
        assertEquals(List.of("pool.size", "poll.rate"), new ArrayList<>(services.settings().keySet()));

        EVENTS.clear();
        services.startup();
        services.shutdown();
        // A single "start 4" shows that startup reached the one shared Scheduler, built with the
        // configured size.
        assertEquals(List.of("start 4", "stop"), EVENTS);
    }
}
