package oracle.dbtools.ocs.configuration;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

/**
 * Reads the JSON object of a pool's advancedProperties, as the global ones are read.
 */
public class PoolAdvancedPropertiesDeserializer extends JsonDeserializer<PoolAdvancedProperties> {

    @Override
    public PoolAdvancedProperties deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        // Shares the global reading, so both maps hold null for the same values and are validated
        // alike.
        return GlobalAdvancedPropertiesDeserializer.read(parser, context, new PoolAdvancedProperties());
    }
}
