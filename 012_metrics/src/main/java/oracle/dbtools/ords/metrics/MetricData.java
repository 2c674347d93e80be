package oracle.dbtools.ords.metrics;

/**
 * One value of a metric.
 *
 * @param pdb       the database the value is about, or null
 * @param path      the request path group, or null
 * @param timestamp milliseconds since the epoch
 */
public record MetricData(String pdb, String path, String name, double value, long timestamp) {
}
