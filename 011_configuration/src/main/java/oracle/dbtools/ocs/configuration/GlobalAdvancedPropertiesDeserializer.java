package oracle.dbtools.ocs.configuration;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

/**
 * Reads the JSON object of the global advancedProperties.
 */
public class GlobalAdvancedPropertiesDeserializer extends JsonDeserializer<GlobalAdvancedProperties> {

    @Override
    public GlobalAdvancedProperties deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        // A fresh map per call, so configurations never share properties.
        return read(parser, context, new GlobalAdvancedProperties());
    }

    /**
     * Puts each member of the object with the text of its value: a text, number or boolean gives
     * its text, any other value null.
     */
    static <T extends Map<String, String>> T read(JsonParser parser, DeserializationContext context, T properties)
            throws IOException {
        // The whole value is read as a tree so that anything but an object is reported as one
        // mismatch.
        JsonNode node = parser.readValueAsTree();
        if (!node.isObject()) {
            // reportInputMismatch throws, so this return only satisfies the compiler.
            return context.reportInputMismatch(properties.getClass(), "advancedProperties must be an object");
        }
        for (Iterator<Map.Entry<String, JsonNode>> fields = node.fields(); fields.hasNext();) {
            Map.Entry<String, JsonNode> field = fields.next();
            JsonNode value = field.getValue();
            // A non-scalar value keeps its key with null so the validator can name it:
            // {"jdbc.MaxLimit":[1]} gives jdbc.MaxLimit -> null, and 1800 gives "1800".
            properties.put(field.getKey(), value.isValueNode() && !value.isNull() ? value.asText() : null);
        }
        return properties;
    }
}
