package oracle.dbtools.extension.apex.core.apexlang;

import java.net.URI;
import java.nio.file.Path;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.apexlang.metametadata.ComponentType;
import oracle.apexlang.metametadata.Metametadata;

/**
 * A cache containing project state for each covered
 * {@link oracle.apexlang.transpiler.APEXLangProject}
 * instance a given client is working with in the open state.<br/>
 *
 * The {@link #getApplicationState(URI)} should be used
 * to get the project state from a {@link URI}.
 * Note that if such a state is not present in the cache
 * but covered by its definition this method may create
 * and add the state to the cache.<br/>
 *
 * The {@link #shutdown} call can be used on an active
 * context to release all held project information.
 * Note that the context isn't "destroyed" after that
 * and future operation may start to fill it again. <br/>
 *
 * Note that {@link #getApplicationState(URI)} and
 * {@link #shutdown} are thread-safe such to enable
 * concurrent project state usage settings.
 */
public class APEXLangApplicationStateContext {
    
    private enum State {
        ACTIVE,
        SHUTDOWN
    }

    private final Map<URI, APEXLangApplicationState> cache;
    private final AtomicReference<State> state;
    private final Set<Pattern> knownPathRegexes;
    
    private APEXLangApplicationStateContext(Builder builder) {
        super();
        // A new context starts shut down, so activate must be called before shutdown or shutdown
        // throws.
        this.state = new AtomicReference<>(State.SHUTDOWN);
        this.cache = new ConcurrentHashMap<>();
        
        Metametadata metametadata = new APEXLangTranspiler().getMetaMetaData();

        // Collects the first path segment of every component type file path, e.g. "pages/p1.apx"
        // gives "pages"; paths with no slash or a leading slash add nothing.
        HashSet<String> knownDirs = new HashSet<>();
        Map<String, ComponentType> componentTypes = metametadata.getComponentTypes();
        for(ComponentType componentType: componentTypes.values()) {
            String filePath = componentType.getFilePath();
            if (filePath != null) {
                int pos = filePath.indexOf("/");
                if (pos > 0) {
                    knownDirs.add(filePath.substring(0, pos));
                }
            }
        }

        knownPathRegexes = new HashSet<Pattern>();
        for (String p : knownDirs) {
            // Group 1 captures everything up to and including the slash before the known
            // directory, so "/w/app/pages/x" yields "/w/app/" as the application root.
            knownPathRegexes.add(Pattern.compile("^(.*/)" + p + "/.*"));
        }
        // Deployment files are matched the same way even though no component type names that
        // directory.
        knownPathRegexes.add(Pattern.compile("^(.*/)deployments/.*"));
    }
    
    /**
     * Leaves every field null, so only a subclass that overrides the methods it uses can work with
     * this instance.
     */
    protected APEXLangApplicationStateContext() {
        this.state = null;
        this.cache = null;
        this.knownPathRegexes = null;
    }
    
    /**
     * Set the context to be active and ready for
     * use in operation. This is a thread-safe operation.
     */
    public void activate() {
        // Has no effect when already active, so repeated calls are harmless.
        state.compareAndSet(
            State.SHUTDOWN,
            State.ACTIVE
        );
    }
    
    /**
     * Clear any cached data and mark the context as shut down.
     * Throws a {@link ConcurrentModificationException} if the
     * context is not active.
     * This is a thread-safe operation.
     */
    public void shutdown() {
        // The clear runs inside the update function, which may be retried under contention;
        // clearing twice only empties an already empty cache.
        state.getAndUpdate(
            prev -> {
                if (prev == State.ACTIVE) {
                    cache.clear();
                    return State.SHUTDOWN;
                }
                // Calling shutdown on a context that was never activated, or twice, throws here.
                throw new ConcurrentModificationException();
            }
        );
    }

    /**
     * Create a builder for an {@link oracle.dbtools.extension.apex.core.apexlang.APEXLangApplicationStateContext}.<br/>
     *
     * @return The created builder
     */
    public static Builder builder() {
        return new Builder();
    }
    
    /**
     * Get and return the {@link APEXLangApplicationState}
     * instance for the provided {@link URI}, if present in cache.<br/>
     *
     * If the referred state instance is not present in cache
     * but the {@link URI} is covered by its definition, that
     * state is created, filled with relevant initial data
     * and return by this method.<br/>
     *
     * If the {@link URI} is null, this method returns null.<br/>
     *
     * This is a thread-safe operation.
     *
     * @param uri The {@link URI} for which to find or create
     *   the relevant {@link APEXLangApplicationState} instance.
     * @return The {@link APEXLangApplicationState} instance that
     *   implicitly also covers the given {@link URI} or null if
     *   the {@link URI} is null.
     */
    public APEXLangApplicationState getApplicationState(URI uri) {
        APEXLangApplicationState ret = null;
        if (uri != null) {
            Path p = getApplicationRoot(uri);
            // Keyed by the root's URI, so every file under the same root shares one state
            // instance, created at most once per key.
            ret = this.cache.computeIfAbsent(
                p.toUri(),
                u -> new APEXLangApplicationState(p)
        );
        }
    
        return ret;
    }
    
    /**
     * Finds the root directory of the application holding the given file URI; when no known
     * directory appears in the path, the file's parent directory is used.
     */
    Path getApplicationRoot(URI uri) {
        Path path = Path.of(uri);
        // URI path form uses forward slashes on every platform, which the patterns depend on.
        String osIndepPath = path.toUri().getPath();
        String root = knownPathRegexes.stream()
        .map(regex -> {
            Matcher matcher = regex.matcher(osIndepPath);
            return matcher.matches() ? matcher.group(1) : null;
            })
        .filter(m -> m != null)
        .findFirst()
        .orElse(Path.of(uri).getParent().toUri().getPath());
        
        // Windows path handling is delicate, use a String compare in the positive match case, path compare otherwise
        if (path.toString().startsWith(root)) {
            return Path.of(root);
        }
        else {
            // Work up the directory hierarchy until we match.
            Path ret = path;
            // Can return null if no ancestor's URI path equals the computed root.
            while(ret != null) {
                String osIndepRet = ret.toUri().getPath();
                if (root.equals(osIndepRet)) {
                    break;
                }
                ret = ret.getParent();
            }
            return ret;
        }
    }
    
    /**
     * A builder pattern implementation for
     * {@link oracle.dbtools.extension.apex.core.apexlang.APEXLangApplicationStateContext}
     */
    public static class Builder {
        
        /**
         * Build a {@link oracle.dbtools.extension.apex.core.apexlang.APEXLangApplicationStateContext} using the provided data.
         *
         * @return The created {@link oracle.dbtools.extension.apex.core.apexlang.APEXLangApplicationStateContext}
         */
        public APEXLangApplicationStateContext build() {
            return new APEXLangApplicationStateContext(this);
        }
    }
}
