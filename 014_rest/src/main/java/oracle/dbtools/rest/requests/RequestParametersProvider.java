package oracle.dbtools.rest.requests;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The values a handler's query binds by name (:name): those of the URI template's {name}
 * segments, else the request's parameters.
 */
@Provides
@ApplicationScoped
public class RequestParametersProvider {
    /** The request attribute holding the values of the URI template's segments by name */
    public static final String TEMPLATE_VALUES = RequestParametersProvider.class.getName();

    /**
     * @return the value of the name, or null when the request has none
     */
    public String value(HttpServletRequest request, String name) {
        @SuppressWarnings("unchecked")
        Map<String, String> template = (Map<String, String>) request.getAttribute(TEMPLATE_VALUES);
        // A name present in the template wins even when its value is null; only names absent from
        // it fall back to the request's parameters.
        return template != null && template.containsKey(name) ? template.get(name) : request.getParameter(name);
    }
}
