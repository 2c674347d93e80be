/*
 * Checks what a MetricReporter hands its transmitter on flush after four access-log records: only
 * the statuses it was told to report, grouped by status and path group, one MetricDataCount per
 * group.
 */
package oracle.dbtools.ords.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class MetricReporterTest {

    @Test
    void countsEachStatusOfTheAnsweredRequests() {
        List<MetricDataCount> sent = new ArrayList<>();
        // Records every send call so the whole sequence can be compared; sendGroup does nothing
        // because the expectation covers send only.
        MetricTransmitter transmitter = new MetricTransmitter() {
            @Override
            public void send(MetricDataCount metric) {
                sent.add(metric);
            }

            @Override
            public void sendGroup(List<GroupMetricData> metrics) {
            }
        };
        // Status codes 404 and 500 exclude the 200 record; "/ords/hr/" is the one path group, and
        // the last argument is passed as true.
        MetricReporter reporter = new MetricReporter(transmitter, "ords.", new StatusCodeList(404, 500),
                List.of("/ords/hr/"), true);
        reporter.emit(record(404, "/ords/hr/emp", 3, 1000));
        reporter.emit(record(404, "/ords/hr/dept", 4, 2000));
        reporter.emit(record(200, "/ords/hr/emp", 3, 3000));
        reporter.emit(record(500, "/ords/x", 100, 4000));
        reporter.flush(5000);

        // Expected: the two 404 records on /ords/hr/ paths merge into count 2 with value 4.0 from
        // response times 3 and 4; the 500 on /ords/x lands in DEFAULT with 128.0 from time 100;
        // both carry the flush time 5000, not their record timestamps.
        assertEquals(List.of(
                new MetricDataCount(new MetricData("pdb1", "/ords/hr/", "ords.HttpStatus404", 4.0, 5000), 2),
                new MetricDataCount(new MetricData("pdb1", "DEFAULT", "ords.HttpStatus500", 128.0, 5000), 1)), sent);
    }

    /**
     * Builds a record whose database is always pdb1, with the given status, request path, response
     * time and timestamp.
     */
    private static AccessLogRecord record(int status, String path, long time, long timestamp) {
        return new AccessLogRecord() {
            @Override
            public int statusCode() {
                return status;
            }

            @Override
            public String pdb() {
                return "pdb1";
            }

            @Override
            public String getRequestPath() {
                return path;
            }

            @Override
            public long responseTime() {
                return time;
            }

            @Override
            public long timestamp() {
                return timestamp;
            }
        };
    }
}
