/*
 * Connects the plugin JSON interfaces to jakarta.json. read parses text and converts the tree into
 * plain Java values. jsonWriter wraps a streaming generator whose depth count flushes it when the
 * outermost object or array closes. Parse errors surface as IllegalArgumentException, and an
 * Appendable that isn't a Writer is adapted by appending each chunk.
 */
package oracle.dbtools.json;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonException;
import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;
import jakarta.json.stream.JsonGenerator;

import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.plugin.api.json.objects.JSONObject;
import oracle.dbtools.plugin.api.json.objects.JSONObjects;

/**
 * Reads and writes JSON through jakarta.json.
 */
@Provides
@ApplicationScoped
public class JSONProvider implements JSONObjects {

    /**
     * @return a writer of one JSON text to the output, flushed when its outermost value ends
     */
    public JSONWriter jsonWriter(Appendable out) {
        // A plain Appendable gets a Writer whose flush and close do nothing, so flushing the
        // generator only pushes text into the Appendable.
        return new Generator(Json.createGenerator(out instanceof Writer writer ? writer : new Writer() {
            @Override
            public void write(char[] chars, int offset, int length) throws IOException {
                out.append(new String(chars, offset, length));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        }));
    }

    @Override
    public Object read(String text) {
        try {
            // readValue accepts any JSON value at the top level, so a bare number or string also
            // comes back converted.
            return value(Json.createReader(new StringReader(text)).readValue());
        } catch (JsonException e) {
            // Callers get an IllegalArgumentException that carries the parser's message and cause.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    private static Object value(JsonValue value) {
        switch (value.getValueType()) {
        case OBJECT:
            // Objects become insertion-ordered maps, so property order from the text is kept.
            // Arrays become lists, and both are converted recursively.
            JSONObject object = new ObjectValue();
            ((JsonObject) value).forEach((name, property) -> object.put(name, value(property)));
            return object;
        case ARRAY:
            List<Object> array = new ArrayList<>();
            ((JsonArray) value).forEach(element -> array.add(value(element)));
            return array;
        case STRING:
            return ((JsonString) value).getString();
        case NUMBER:
            // Every number becomes a BigDecimal, so 1 and 1.5 both come back as BigDecimal rather
            // than Integer or Double.
            return ((JsonNumber) value).bigDecimalValue();
        case TRUE:
            return Boolean.TRUE;
        case FALSE:
            return Boolean.FALSE;
        default:
            // Only JSON null reaches here, and it maps to Java null.
            return null;
        }
    }

    private static final class ObjectValue extends LinkedHashMap<String, Object> implements JSONObject {
        private static final long serialVersionUID = 1L;
    }

    private static final class Generator implements JSONWriter {
        private final JsonGenerator generator;
        /**
         * The number of open objects and arrays. Reaching zero in end means the outermost value is
         * complete.
         */
        private int depth;

        Generator(JsonGenerator generator) {
            this.generator = generator;
        }

        @Override
        public void startObject() {
            depth++;
            generator.writeStartObject();
        }

        @Override
        public void endObject() {
            end();
        }

        @Override
        public void startArray() {
            depth++;
            generator.writeStartArray();
        }

        @Override
        public void endArray() {
            end();
        }

        private void end() {
            generator.writeEnd();
            if (--depth == 0) {
                // For {"a":[1]} the depth goes 1, then 2, back to 1 at endArray and 0 at
                // endObject, and only that last step flushes.
                generator.flush();
            }
        }

        @Override
        public void propertyName(String name) {
            // Inside an object, the generator needs a key before each value.
            generator.writeKey(name);
        }

        @Override
        public void property(String name, CharSequence value) {
            propertyName(name);
            value(value);
        }

        @Override
        public void value(boolean value) {
            generator.write(value);
        }

        @Override
        public void value(long value) {
            generator.write(value);
        }

        @Override
        public void value(Number value) {
            if (value == null) {
                generator.writeNull();
            } else if (value instanceof BigDecimal number) {
                generator.write(number);
            } else if (value instanceof BigInteger number) {
                generator.write(number);
            } else if (value instanceof Double || value instanceof Float) {
                generator.write(value.doubleValue());
            } else {
                generator.write(value.longValue());
            }
        }

        @Override
        public void value(CharSequence value) {
            if (value == null) {
                generator.writeNull();
            } else {
                generator.write(value.toString());
            }
        }

        @Override
        public void nullValue() {
            generator.writeNull();
        }
    }
}
