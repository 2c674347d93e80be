package oracle.dbtools.ords.metrics;

/**
 * What the access log records of one answered request.
 */
public interface AccessLogRecord {
    int statusCode();

    /** The database (pluggable database or pool) that served the request, or null */
    String pdb();

    /**
     * The path as requested, e.g. /ords/hr/emp; the reporter groups it under a prefix such as
     * /ords/hr/.
     */
    String getRequestPath();

    /** Milliseconds taken to answer */
    long responseTime();

    /** When the request was answered, in milliseconds since the epoch */
    long timestamp();
}
