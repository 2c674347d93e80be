/*
 * Turns HTTP access log records into per-status-code metrics and sends them through a transmitter.
 * The record overload of emit drops codes outside the configured list, then names the metric from
 * the prefix and status code, picks a path bucket and response-time bucket, and queues it in a
 * buffer. That buffer passes data to the transmitter's send method, and flush pushes it out. The
 * other emit overloads skip the buffer and send at once.
 */
package oracle.dbtools.ords.metrics;

import java.util.List;

public class MetricReporter {
    static final String HTTP_STATUS_PREFIX = "HttpStatus";
    private static final int DEFAULT_BUFFER_SIZE = 8192;
    private final MetricTransmitter transmitter;
    private final String prefix;
    private final StatusCodeList includeCodes;
    private final List<String> paths;
    private final boolean respTime;
    private final MetricBuffer buf;
    private static final String PATH_DEFAULT = "DEFAULT";

    public MetricReporter(MetricTransmitter transmitter, String prefix, StatusCodeList codes, List<String> paths, boolean respTime) {
        this.transmitter = transmitter;
        // A null prefix becomes empty, so getName then returns field names unchanged.
        this.prefix = prefix == null ? "" : prefix;
        this.includeCodes = codes;
        this.paths = paths;
        this.respTime = respTime;
        this.buf = new MetricBuffer(DEFAULT_BUFFER_SIZE, transmitter::send);
    }

    MetricReporter(MetricTransmitter transmitter, String prefix) {
        this(transmitter, prefix, new StatusCodeList(), null, false);
    }

    /**
     * Adds a record to the metric buffer for
     * eventual emission, if it matches the filter
     * criteria.
     *
     * @param record Access log record
     */
    public void emit(AccessLogRecord record) {

        int statusCode = record.statusCode();

        if (!includeCodes.contain(statusCode)) {
            return;
        }

        // For example, prefix "ords." and status 404 give "ords.HttpStatus404".
        String name = String.format("%s%s%d", prefix, HTTP_STATUS_PREFIX, statusCode);

        MetricData metrics = new MetricData(
                record.pdb(),
                getPath(record),
                name,
                getResponseTime(record),
                record.timestamp());

        buf.add(metrics);
    }

    /**
     * Emits a single metric based on the
     * supplied field name.
     *
     * @param fieldName Field name
     */
    public void emit(String fieldName) {
        String name = getName(fieldName);
        // Sent at once with a count of one, no pdb or path, and the current time.
        transmitter.send(new MetricDataCount(
                new MetricData(null, null, name, 1.0, System.currentTimeMillis()),1));
    }

    public void emit(List<GroupMetricData> metrics) {
        transmitter.sendGroup(metrics);
    }

    public String getName(String fieldName) {
        return prefix.isEmpty() ? fieldName :
                String.format("%s%s", prefix, fieldName);
    }

    public void flush(long timestamp) {
        buf.flush(timestamp);
    }

    public void flush() {
        buf.flush();
    }

    private String getPath(AccessLogRecord record) {

        // With no path list, records carry no path. With an empty list, the raw request path is
        // used.
        if (paths == null) {
            return null;
        }

        String requestPath = record.getRequestPath();

        if (requestPath == null || requestPath.isEmpty()) {
            return PATH_DEFAULT;
        }

        if (paths.isEmpty()) {
            return requestPath;
        }

        // List order decides: with ["/ords/hr", "/ords"], "/ords/hr/emp" maps to "/ords/hr". A
        // path matching no entry falls back to DEFAULT.
        return paths.stream()
                .filter(requestPath::startsWith)
                .findFirst()
                .orElse(PATH_DEFAULT);
    }

    private double getResponseTime(AccessLogRecord record) {

        if (respTime) {
            long time = record.responseTime();

            // Zero and negative times also land in the lowest bucket.
            if (time <= 1) {
                return 1.0;
            }

            // The following code returns a power of 2
            // which is rounded up if supplied `time` is
            // not a power of 2
            return Long.highestOneBit(time - 1) << 1;
        }

        return 1.0;
    }
}
