package oracle.dbtools.plugin.api.json;

/**
 * Writes one JSON text, value by value. A value inside an object follows its
 * {@link #propertyName(String)}.
 */
public interface JSONWriter {
    /**
     * Every start needs its matching end; output may be flushed only once the outermost value
     * ends.
     */
    void startObject();

    void endObject();

    void startArray();

    void endArray();

    /**
     * Must be followed by exactly one value or one start.
     */
    void propertyName(String name);

    /** Writes a property whose value is the text, or null */
    void property(String name, CharSequence value);

    void value(boolean value);

    void value(long value);

    void value(Number value);

    /** Writes the text, or null */
    void value(CharSequence value);

    void nullValue();
}
