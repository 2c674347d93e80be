package oracle.dbtools.dispatch;

/**
 * What the dispatcher found for a request, kept as the request attribute {@link #ATTRIBUTE} for
 * the dispatch hooks.
 */
public interface DispatchScore {
    /**
     * The full class name keeps the attribute from clashing with short names set by other code.
     */
    String ATTRIBUTE = DispatchScore.class.getName();
}
