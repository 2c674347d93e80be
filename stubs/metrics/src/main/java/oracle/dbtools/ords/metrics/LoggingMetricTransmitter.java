// Stand-in for the cloud monitoring service that the HTTP status metrics are sent to: it logs them.
package oracle.dbtools.ords.metrics;

import java.util.List;

import oracle.dbtools.plugin.api.logging.Log;

/**
 * Logs each metric it is sent, at INFO level, to the log of this class.
 */
public class LoggingMetricTransmitter implements MetricTransmitter {
    private final Log log = Log.of(LoggingMetricTransmitter.class.getName());

    @Override
    public void send(MetricDataCount metric) {
        MetricData data = metric.data();
        log.info("metric " + data.name() + " count=" + metric.count() + " value=" + data.value() + " pdb="
                + data.pdb() + " path=" + data.path() + " timestamp=" + data.timestamp());
    }

    @Override
    public void sendGroup(List<GroupMetricData> metrics) {
        log.info("metric group of " + metrics.size());
    }
}
