package oracle.dbtools.plugin.api.json.objects;

/**
 * Reads JSON text.
 */
public interface JSONObjects {
    /**
     * @return the value of the text: a {@link JSONObject}, a List, a String, a BigDecimal, a Boolean
     *         or null
     * @throws IllegalArgumentException when the text is not JSON
     */
    Object read(String text);
}
