package oracle.dbtools.rest.resource.modules;

import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Matches request paths to the URI patterns of resource modules: a module's base path followed by
 * one of its templates, e.g. /demo/emps/{id}, where a {name} segment matches any one segment.
 */
@Provides
@ApplicationScoped
public class ResourceModulePatterns {

    /**
     * @return the pattern of a module's base path and a template
     */
    public String pattern(String basePath, String template) {
        // Trims every leading and trailing slash and adds one back, so "demo/" and "/demo" both
        // give "/demo".
        String base = "/" + basePath.replaceAll("^/+|/+$", "");
        // Base "demo/" with template "emps/{id}" gives "/demo/emps/{id}"; a root base gives
        // "/emps/{id}", not "//emps/{id}".
        return (base.equals("/") ? "" : base) + "/" + template.replaceAll("^/+", "");
    }

    /**
     * @param path a request's path below its schema's, decoded
     * @return the values of the pattern's {name} segments when the path matches it, else null
     */
    public Map<String, String> match(String pattern, String path) {
        // The -1 keeps trailing empty segments, so "/emps/" has three segments and never matches
        // "/emps".
        String[] expected = pattern.split("/", -1);
        String[] actual = path.split("/", -1);
        if (expected.length != actual.length) {
            return null;
        }
        Map<String, String> values = new LinkedHashMap<>();
        for (int i = 0; i < expected.length; i++) {
            // A {name} must be a whole segment and never takes an empty value.
            if (expected[i].matches("\\{\\w+\\}") && !actual[i].isEmpty()) {
                values.put(expected[i].substring(1, expected[i].length() - 1), actual[i]);
            } else if (!expected[i].equals(actual[i])) {
                return null;
            }
        }
        return values;
    }

    /**
     * @return how specific the pattern is: the characters it has outside {name} segments
     */
    public int literals(String pattern) {
        // "/demo/emps/{id}" counts 11, so it outranks "/demo/{x}/{id}" at 7.
        return pattern.replaceAll("\\{\\w+\\}", "").length();
    }
}
