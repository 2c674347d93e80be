package oracle.apexlang.metametadata;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class LOV {
    private LOVType type;
    /**
     * Optional fields stay null or false when the JSON omits them.
     */
    @JsonProperty(required = false)
    private List<LOVValue> values;
    @JsonProperty(required = false)
    private String componentTypeId;
    @JsonProperty(required = false)
    private boolean notSupported;

    /**
     * Returns the LOV values or statically defined values.
     * Note the purpose of this method is that we never return a {@code null} reference. You can always
     * rely on returning an empty list instead.
     *
     * @return the values or an <em>immutable</em> empty list.
     */
    public List<LOVValue> getValues() {
        // Absent or null values yield an immutable empty list, so callers must not add to the
        // returned list when values was never set.
        if (values == null) {
            return List.of();
        } else {
            return values;
        }
    }

    /**
     * Each constant serializes through getValue, so renaming a constant does not change the JSON
     * text, but changing its string does.
     */
    public enum LOVType {
        STATIC("STATIC"),
        COMPONENT("COMPONENT"),
        EVENTS("EVENTS"),
        SLOTS("SLOTS"),
        GRID_COLUMNS("GRID_COLUMNS"),
        PLUGINS("PLUGINS"),
        PLUGIN_ACTION_POSITIONS("PLUGIN_ACTION_POSITIONS"),
        PLUGIN_ACTION_TEMPLATES("PLUGIN_ACTION_TEMPLATES"),
        TEMPLATE_OPTIONS("TEMPLATE_OPTIONS");

        private final String value;

        LOVType(String value) {
            this.value = value;
        }

        @JsonValue
        public String getValue() {
            return value;
        }
    }
}
