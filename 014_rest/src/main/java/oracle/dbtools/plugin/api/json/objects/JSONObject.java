package oracle.dbtools.plugin.api.json.objects;

import java.util.Map;

/**
 * A JSON object read from text: its properties in their order, each value a String, a BigDecimal,
 * a Boolean, null, a List of values or a JSONObject.
 */
public interface JSONObject extends Map<String, Object> {
}
