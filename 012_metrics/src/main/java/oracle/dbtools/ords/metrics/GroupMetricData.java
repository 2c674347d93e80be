package oracle.dbtools.ords.metrics;

/**
 * Metric values sent together as a group.
 */
public class GroupMetricData {
}
