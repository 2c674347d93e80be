/*
 * Applies only to requests bound for JDBCResourceDispatcher. The hook resolves the resource once
 * and stores it on the request, so service() reuses it instead of resolving again. It then
 * replaces the request's MetaDataScore with one whose route carries the resource's transport
 * policy. Requests for any other servlet return unchanged.
 */
package oracle.dbtools.rest.resource.jdbc;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.dispatch.MetaDataScore;
import oracle.dbtools.http.dispatch.PathTemplateMetaData;
import oracle.dbtools.http.dispatch.hooks.DispatchHook;
import oracle.dbtools.http.dispatch.hooks.DispatchHookBase;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.security.annotations.TransportPolicy;

/**
 * Finds the REST resource of a request before the other hooks run, and gives the request's score
 * the transport that resource requires, which the transport check then enforces.
 */
@Provides
@Priority(Integer.MAX_VALUE)
public class JDBCResourceDispatchHook extends DispatchHookBase implements DispatchHook {

    @Override
    public HttpServletRequest before(Servlet servlet, HttpServletRequest request, HttpServletResponse response)
            throws ServletResponseException {
        if (servlet instanceof JDBCResourceDispatcher dispatcher) {
            // A missing resource or an unanswered method is thrown here, before the servlet runs.
            JDBCResourceDispatcher.Resource resource = dispatcher.resolve(request);
            request.setAttribute(JDBCResourceDispatcher.RESOURCE, resource);
            if (score(request) instanceof MetaDataScore score) {
                PathTemplateMetaData route = score.common();
                // Keeps the route's name and path template and replaces only its transport. A
                // score of any other type is left as it is.
                request.setAttribute(DispatchScore.ATTRIBUTE,
                        new MetaDataScore(new Route(route.name(), route.pathTemplate(), resource.transport())));
            }
        }
        return request;
    }

    /**
     * Minimal route metadata holding the three values the new score needs.
     */
    private record Route(String name, String pathTemplate, TransportPolicy transport) implements PathTemplateMetaData {
    }
}
