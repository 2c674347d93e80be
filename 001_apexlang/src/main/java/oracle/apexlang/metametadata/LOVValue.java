/*
 * Holds one list-of-values entry of the kind LOV.getValues returns; Lombok generates every
 * accessor, and flags missing from the input stay false as primitive defaults.
 */
package oracle.apexlang.metametadata;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class LOVValue {
    private String  name;
    private String  r;
    /** Display value per language code. */
    private Map<String,String> d;
    @JsonProperty(required = false)
    private boolean isDeprecated;
    @JsonProperty(required = false)
    private boolean isInternal;
    @JsonProperty(required = false)
    private Map<String,String> helpText;
}
