/*
 * Describes a property data type and its optional defaults for yes and no values and for the
 * multi-value delimiter.
 */
package oracle.apexlang.metametadata;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PropertyType {
    private String dataType;
    @JsonProperty(required = false)
    private boolean isMultiLine;
    @JsonProperty(required = false)
    private String language;
    @JsonProperty(required = false)
    private String defaultYesValue;
    @JsonProperty(required = false)
    private String defaultNoValue;
    @JsonProperty(required = false)
    private String defaultMultiValueDelimiter;
    /**
     * Boxed, so an absent trimValue stays null, which lets callers tell an unset value apart from
     * an explicit false.
     */
    @JsonProperty(required = false)
    private Boolean trimValue;
    @JsonProperty(required = false)
    private String uppercaseWithoutQuotes;
}
