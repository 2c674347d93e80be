package oracle.dbtools.ords.metrics;

import java.util.List;

/**
 * Sends metrics to a monitoring backend.
 */
public interface MetricTransmitter {
    /**
     * Called once for each distinct value; the count says how often it occurred.
     */
    void send(MetricDataCount metric);

    void sendGroup(List<GroupMetricData> metrics);
}
