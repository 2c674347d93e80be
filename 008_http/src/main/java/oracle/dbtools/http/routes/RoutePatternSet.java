package oracle.dbtools.http.routes;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Values reached through path templates.
 */
public final class RoutePatternSet<T> {
    private final Map<RoutePattern, T> routes = new LinkedHashMap<>();

    public RoutePatternSet<T> add(RoutePattern pattern, T value) {
        routes.put(pattern, value);
        return this;
    }

    /**
     * @return the value of the most specific pattern that matches the path: the one with the most
     *         literal characters, the first added among equals
     */
    public Optional<T> match(String path) {
        RoutePattern best = null;
        for (RoutePattern pattern : routes.keySet()) {
            if (pattern.matches(path) && (best == null || pattern.literals() > best.literals())) {
                best = pattern;
            }
        }
        return best == null ? Optional.empty() : Optional.of(routes.get(best));
    }
}
