package oracle.dbtools.ords.metrics;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Counts equal metric values (equal but for their time) until flushed, or until it holds as many
 * different values as its size.
 */
public class MetricBuffer {
    private final int size;
    private final Consumer<MetricDataCount> consumer;
    private final Map<MetricData, Integer> counts = new LinkedHashMap<>();

    public MetricBuffer(int size, Consumer<MetricDataCount> consumer) {
        this.size = size;
        this.consumer = consumer;
    }

    public synchronized void add(MetricData data) {
        // The key's time is set to 0 so that values differing only in time merge into one count.
        counts.merge(new MetricData(data.pdb(), data.path(), data.name(), data.value(), 0), 1, Integer::sum);
        // Flushes at the incoming value's time; a size of 1 or less sends every value at once.
        if (counts.size() >= size) {
            flush(data.timestamp());
        }
    }

    /**
     * Sends every count, stamped with the given time, and empties the buffer.
     */
    public synchronized void flush(long timestamp) {
        // Sent in the order first seen, as the LinkedHashMap keeps it.
        counts.forEach((d, count) -> consumer.accept(
                new MetricDataCount(new MetricData(d.pdb(), d.path(), d.name(), d.value(), timestamp), count)));
        counts.clear();
    }

    public void flush() {
        flush(System.currentTimeMillis());
    }
}
