package oracle.dbtools.http.dispatch.hooks;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.dispatch.DispatchScore;

/**
 * A base for dispatch hooks.
 */
public abstract class DispatchHookBase {
    /**
     * @return what the dispatcher found for the request, or null
     */
    protected DispatchScore score(HttpServletRequest request) {
        // Returns null when the dispatcher has not set the attribute on this request.
        return (DispatchScore) request.getAttribute(DispatchScore.ATTRIBUTE);
    }
}
