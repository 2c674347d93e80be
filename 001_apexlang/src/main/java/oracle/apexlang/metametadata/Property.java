/*
 * Describes one property: its name, label, group and type as strings, plus optional limits, value
 * rules, a list of values and a validation rule. The optional numeric limits are boxed Integers,
 * so a missing limit stays null rather than zero, while missing flags default to false.
 */
package oracle.apexlang.metametadata;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Property {
    private String name;
    private Map<String,String> label;
    private String groupId;
    private String type;
    /**
     * A null maxLen, minValue or maxValue means the input gave none, so callers must check for
     * null before unboxing, because auto-unboxing a null throws NullPointerException.
     */
    @JsonProperty(required = false)
    private Integer maxLen; 
    @JsonProperty(required = false)
    private Integer minValue;
    @JsonProperty(required = false)
    private Integer maxValue;   
    @JsonProperty(required = false)
    private String textCase;
    @JsonProperty(required = false)
    private boolean isQueryOnly;
    @JsonProperty(required = false)
    private String multiValueDelimiter;
    @JsonProperty(required = false)
    private LOV lov;
    @JsonProperty(required = false)
    private String restrictedChars;
    @JsonProperty(required = false)
    private boolean isInternal;
    @JsonProperty(required = false)
    private String yesValue;
    @JsonProperty(required = false)
    private String noValue;
    @JsonProperty(required = false)
    private String[] deprecatedValues;
    @JsonProperty(required = false)
    private Validation validation;
    @JsonProperty(required = false)
    private String groupName;

    /**
     * Pairs a regular expression with a string-to-string error map.
     */
    public class Validation {
        @Getter
        @Setter
        private String regExp;
        @Getter
        @Setter
        private Map<String,String> error;
    }
}
