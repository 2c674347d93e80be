package oracle.dbtools.url.mapping;

import jakarta.inject.Inject;

import javax.servlet.ServletContext;

import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Makes the {@link RequestMapper}s of the server's context path.
 */
@Provides
@ApplicationScoped
public class RequestMappers {
    private final String contextPath;

    /**
     * @param context the served context; without one the context path is the root
     */
    @Inject
    RequestMappers(@Optional ServletContext context) {
        // With no servlet context, the root context path "" is used.
        this.contextPath = context == null ? "" : context.getContextPath();
    }

    /**
     * @return a mapper of every request
     */
    public RequestMapper anyPath() {
        return new RequestMapper(null, null);
    }

    /**
     * @param path a path below the context path, such as /hr or hr/
     * @return a mapper of the requests to that path and below it
     */
    public RequestMapper basePath(String path) {
        // Surrounding spaces and trailing slashes are removed, then a leading slash is added:
        // "hr/" gives "/hr" and " /hr// " gives "/hr". "/" and "" both give "", which below()
        // treats as having no base path.
        String basePath = path.strip().replaceAll("/+$", "");
        return new RequestMapper(null, basePath.startsWith("/") || basePath.isEmpty() ? basePath : "/" + basePath);
    }

    /**
     * @return a mapper of every request to the host
     */
    public RequestMapper host(String host) {
        return anyPath().modify().host(host).build();
    }

    /**
     * @return the context path, "" for the root
     */
    public String getContextPath() {
        return contextPath;
    }
}
