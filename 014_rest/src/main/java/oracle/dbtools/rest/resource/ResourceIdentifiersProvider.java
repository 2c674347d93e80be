package oracle.dbtools.rest.resource;

import java.math.BigDecimal;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The identifier of a row in its URL: the values of its key columns, each encoded, separated by
 * commas, e.g. 7 or 10,ACCOUNTING.
 */
@Provides
@ApplicationScoped
public class ResourceIdentifiersProvider {

    public String identifier(List<?> keyValues) {
        List<String> encoded = new ArrayList<>();
        for (Object value : keyValues) {
            // toPlainString avoids exponent notation, so 1E+3 is written as 1000.
            String text = value instanceof BigDecimal number ? number.toPlainString() : String.valueOf(value);
            // URLEncoder writes a space as +; %20 keeps it a space in a path. A comma inside a
            // value is encoded, so it never splits.
            encoded.add(URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20"));
        }
        return String.join(",", encoded);
    }

    /**
     * @param identifier the identifier as written in the URL, not decoded
     */
    public List<String> keyValues(String identifier) {
        List<String> values = new ArrayList<>();
        // The limit -1 keeps trailing empty values: "10," gives "10" and "".
        for (String value : identifier.split(",", -1)) {
            // A literal + is escaped first so decoding keeps it a +, not a space.
            values.add(URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8));
        }
        return values;
    }
}
