package oracle.dbtools.common.di;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.plugin.api.Lifecycle;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The dependency injection container. It builds the registered classes through their
 * jakarta.inject.Inject constructor (or their only constructor), package-private ones too, and
 * gives each parameter:
 * <ul>
 * <li>with jakarta.inject.Named, the instance bound under that name, else the value of the setting
 * of that name (from the configuration, else the setting's default), converted to the parameter's
 * type;</li>
 * <li>a Log, the log of the class being built;</li>
 * <li>otherwise the instance of the parameter's type ({@link #acquire(Class)}); with
 * {@link Optional}, null when nothing provides it.</li>
 * </ul>
 * A class provides the types its {@link Provides} lists, or itself and all its supertypes. Of the
 * providers of one type the highest {@link Priority} comes first. An {@link ApplicationScoped}
 * class is built once; others are built anew for each acquisition. The settings are the static
 * Named ConfigurationSetting fields of the registered classes. {@link #startup()} starts every
 * application scoped {@link Lifecycle}, {@link #shutdown()} stops those started.
 */
public final class Services {
    /**
     * Holds the registered classes for each provided type, kept sorted highest priority first. The
     * first entry is the one acquire builds.
     */
    private final Map<Class<?>, List<Class<?>>> providers = new HashMap<>();
    /**
     * Holds both the instances bound by type and the built application scoped instances, each
     * keyed by its class.
     */
    private final Map<Class<?>, Object> instances = new HashMap<>();
    private final Map<String, Object> named = new HashMap<>();
    /**
     * Kept in registration order. A later field with the same name replaces the earlier setting.
     */
    private final Map<String, ConfigurationSetting> settings = new LinkedHashMap<>();
    private final Set<Class<?>> modules = new LinkedHashSet<>();
    /**
     * A stack, so shutdown stops the Lifecycles in the reverse of their start order.
     */
    private final Deque<Lifecycle> started = new ArrayDeque<>();
    private final SecureConfiguration configuration;

    /**
     * @param configuration the settings' values; null when only defaults apply
     */
    public Services(SecureConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * Registers a module, the modules it requires, and their types.
     */
    public Services module(Class<? extends DependencyInjectionModule> moduleClass) {
        // Only the first registration is acted on. A module required twice, or required in a
        // cycle, is processed once.
        if (modules.add(moduleClass)) {
            // The module is itself built by the container, so its constructor may take injected
            // parameters.
            DependencyInjectionModule module = newInstance(moduleClass);
            for (Class<?> required : module.dependencies()) {
                module(required.asSubclass(DependencyInjectionModule.class));
            }
            for (Class<?> type : module.types()) {
                register(type);
            }
        }
        return this;
    }

    /**
     * Registers a class: its settings and, when it is concrete, the types it provides.
     */
    public Services register(Class<?> type) {
        for (Field field : type.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == ConfigurationSetting.class
                    && field.isAnnotationPresent(Named.class)) {
                // Reaches private fields too. get(null) reads the static value without needing an
                // instance.
                field.setAccessible(true);
                try {
                    settings.put(field.getAnnotation(Named.class).value(), (ConfigurationSetting) field.get(null));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        // Abstract classes and interfaces give only settings, since they cannot be built.
        if (!Modifier.isAbstract(type.getModifiers()) && !type.isInterface()) {
            for (Class<?> provided : providedTypes(type)) {
                List<Class<?>> list = providers.computeIfAbsent(provided, k -> new ArrayList<>());
                if (!list.contains(type)) {
                    list.add(type);
                    // The sort is stable, so providers of equal priority keep their registration
                    // order.
                    list.sort(Comparator.comparingInt(Services::priority).reversed());
                }
            }
        }
        return this;
    }

    /**
     * Binds an instance as the provider of a type, ahead of the registered classes.
     */
    public <T> Services bind(Class<T> type, T instance) {
        instances.put(type, instance);
        return this;
    }

    /**
     * Binds an instance to a name, for parameters named so.
     */
    public Services bind(String name, Object instance) {
        named.put(name, instance);
        return this;
    }

    /**
     * @return the settings of the registered classes, by name
     */
    public Map<String, ConfigurationSetting> settings() {
        return settings;
    }

    /**
     * @return the instance of the highest priority provider of the type; for a Log that nothing
     *         provides, the {@link FallbackLog}
     * @throws IllegalStateException when nothing provides it
     */
    public <T> T acquire(Class<T> type) {
        Object bound = instances.get(type);
        // A bound instance wins over every registered class, whatever its priority.
        if (bound != null) {
            return type.cast(bound);
        }
        List<Class<?>> list = providers.get(type);
        if (list == null || list.isEmpty()) {
            // Only Log has a fallback. Any other type with no provider is an error.
            if (type == Log.class) {
                return type.cast(FallbackLog.log());
            }
            throw new IllegalStateException("Nothing provides " + type.getName());
        }
        // An application scoped provider gives its one instance; any other provider is built anew
        // on every call.
        return type.cast(instance(list.get(0)));
    }

    /**
     * @return an instance of every provider of the type, highest priority first
     */
    public <T> List<T> acquireAll(Class<T> type) {
        List<T> all = new ArrayList<>();
        // The bound instance comes first. A type with no provider gives an empty list.
        Object bound = instances.get(type);
        if (bound != null) {
            all.add(type.cast(bound));
        }
        for (Class<?> provider : providers.getOrDefault(type, List.of())) {
            all.add(type.cast(instance(provider)));
        }
        return all;
    }

    /**
     * @return the registered classes that provide the type, highest priority first, none of them
     *         built
     */
    public List<Class<?>> providers(Class<?> type) {
        // A copy, so callers cannot change the container's own lists.
        return List.copyOf(providers.getOrDefault(type, List.of()));
    }

    /**
     * @return a new instance of the class, built through its constructor with injected parameters
     */
    public <T> T newInstance(Class<T> type) {
        return newInstance(type, Map.of());
    }

    /**
     * @param scoped instances given to the parameters of their types, ahead of the container's (those
     *               of one request, say)
     * @return a new instance of the class, built through its constructor with injected parameters
     */
    public <T> T newInstance(Class<T> type, Map<Class<?>, Object> scoped) {
        Constructor<?> constructor = constructor(type);
        Parameter[] parameters = constructor.getParameters();
        Object[] args = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            // Matched on the exact declared parameter type, not on a supertype. A scoped null
            // value still counts as given.
            args[i] = scoped.containsKey(parameters[i].getType()) ? scoped.get(parameters[i].getType())
                    : resolve(type, parameters[i]);
        }
        // Allows package-private and private constructors.
        constructor.setAccessible(true);
        try {
            return type.cast(constructor.newInstance(args));
        } catch (InvocationTargetException e) {
            // Unwraps the exception the constructor itself threw, so the message names that cause
            // rather than the reflection wrapper.
            throw new IllegalStateException("Cannot build " + type.getName() + ": " + e.getCause(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot build " + type.getName(), e);
        }
    }

    /**
     * Builds and starts every application scoped Lifecycle.
     */
    public void startup() {
        // Runs in priority order, highest first.
        for (Class<?> provider : providers.getOrDefault(Lifecycle.class, List.of())) {
            if (provider.isAnnotationPresent(ApplicationScoped.class)) {
                Lifecycle lifecycle = (Lifecycle) instance(provider);
                lifecycle.startup();
                // Pushed only after startup returns. A Lifecycle whose startup throws is not
                // stopped, while those started before it stay on the stack.
                started.push(lifecycle);
            }
        }
    }

    /**
     * Stops the started Lifecycles, the last started first.
     */
    public void shutdown() {
        while (!started.isEmpty()) {
            started.pop().shutdown();
        }
    }

    private Object instance(Class<?> provider) {
        if (!provider.isAnnotationPresent(ApplicationScoped.class)) {
            return newInstance(provider);
        }
        // Locks the map so that concurrent first acquisitions build the instance only once.
        synchronized (instances) {
            Object instance = instances.get(provider);
            if (instance == null) {
                instance = newInstance(provider);
                // Keyed by the provider class, so acquiring that class directly gives this same
                // instance.
                instances.put(provider, instance);
            }
            return instance;
        }
    }

    private Object resolve(Class<?> owner, Parameter parameter) {
        Class<?> type = parameter.getType();
        Named name = parameter.getAnnotation(Named.class);
        if (name != null) {
            // A named binding wins over a setting of the same name.
            if (named.containsKey(name.value())) {
                return named.get(name.value());
            }
            ConfigurationSetting setting = settings.get(name.value());
            // A configured value wins over the default, even when no setting of that name is
            // registered.
            String value = configuration == null ? null : configuration.get(name.value());
            if (value != null) {
                return PrimitiveTypes.valueOf(value, type);
            }
            if (setting != null && setting.defaultValue() != null) {
                Object defaultValue = setting.defaultValue();
                // isInstance is always false for a primitive type. An Integer default of 10 for an
                // int parameter therefore goes through "10".
                return type.isInstance(defaultValue) ? defaultValue
                        : PrimitiveTypes.valueOf(defaultValue.toString(), type);
            }
            // With no value, a reference type gets null even without Optional. Only a primitive
            // parameter makes this fail.
            if (parameter.isAnnotationPresent(Optional.class) || !type.isPrimitive()) {
                return null;
            }
            throw new IllegalStateException("No value for " + name.value() + " of " + owner.getName());
        }
        // Each class gets a log of its own name, unless a Log is bound; a bound Log goes to every
        // class.
        if (type == Log.class && !instances.containsKey(Log.class)) {
            return Log.of(owner.getName());
        }
        // Null only when nothing at all provides the type. A provider that exists but fails to
        // build still throws.
        if (parameter.isAnnotationPresent(Optional.class) && !instances.containsKey(type)
                && providers.getOrDefault(type, List.of()).isEmpty()) {
            return null;
        }
        return acquire(type);
    }

    private static Constructor<?> constructor(Class<?> type) {
        Constructor<?>[] constructors = type.getDeclaredConstructors();
        List<Constructor<?>> injectable = java.util.Arrays.stream(constructors)
                .filter(c -> c.isAnnotationPresent(Inject.class)).collect(Collectors.toList());
        // Only exactly one Inject constructor is used. With several, the single-constructor and
        // no-argument rules apply.
        if (injectable.size() == 1) {
            return injectable.get(0);
        }
        if (constructors.length == 1) {
            return constructors[0];
        }
        for (Constructor<?> constructor : constructors) {
            if (constructor.getParameterCount() == 0) {
                return constructor;
            }
        }
        // Reached with several constructors, none or several marked Inject, and none without
        // parameters.
        throw new IllegalStateException(type.getName() + " has no constructor to inject");
    }

    private static Set<Class<?>> providedTypes(Class<?> type) {
        Set<Class<?>> types = new LinkedHashSet<>();
        Provides provides = type.getAnnotation(Provides.class);
        // A non-empty list replaces the class and all its supertypes. An empty list counts as no
        // annotation.
        if (provides != null && provides.value().length > 0) {
            types.addAll(List.of(provides.value()));
            return types;
        }
        Deque<Class<?>> pending = new ArrayDeque<>(List.of(type));
        while (!pending.isEmpty()) {
            Class<?> next = pending.pop();
            if (next != Object.class && types.add(next)) {
                if (next.getSuperclass() != null) {
                    pending.push(next.getSuperclass());
                }
                pending.addAll(List.of(next.getInterfaces()));
            }
        }
        return types;
    }

    private static int priority(Class<?> type) {
        Priority priority = type.getAnnotation(Priority.class);
        // Unannotated classes rank 0, so a negative Priority places a class after them.
        return priority == null ? 0 : priority.value();
    }
}
