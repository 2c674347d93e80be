package oracle.dbtools.ords.metrics;

/**
 * A metric value and how many times it occurred.
 */
public record MetricDataCount(MetricData data, int count) {
}
