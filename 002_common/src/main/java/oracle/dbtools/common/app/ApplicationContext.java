package oracle.dbtools.common.app;

import oracle.dbtools.common.di.Services;

/**
 * The running program as the servlet context holds it, under the attribute
 * {@link #APPLICATION_CONTEXT}, for code the container does not build (filters, websocket setup).
 */
@FunctionalInterface
public interface ApplicationContext {
    /** The name of the servlet context attribute holding the application context */
    String APPLICATION_CONTEXT = ApplicationContext.class.getName();

    /** The program's components */
    Services services();
}
