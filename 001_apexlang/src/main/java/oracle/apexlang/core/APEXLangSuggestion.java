package oracle.apexlang.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import oracle.apexlang.metametadata.Property;

/**
 * Represents a suggested value for free format APEXLang code.
 */
public class APEXLangSuggestion {

    /**
     * Everything is final except the child list, which callers fill through getChildren.
     */
    private final SuggestionType type;
    private final String value;
    private final Map<String, String> descriptionMap;
    private final Map<String, String> helpTextMap;
    private final List<APEXLangSuggestion> children;
    private final Property property;

    public enum SuggestionType {
        VALUE,
        PROPERTY_IN_CURRENT_GROUP,
        PROPERTY_IN_NEW_GROUP,
        PROPERTY_IN_EXISTING_GROUP,
        GROUP,
        COMPONENT
    }

    public APEXLangSuggestion(SuggestionType type, String value) {
        this(type, value, null, null, null);
    }

    public APEXLangSuggestion(SuggestionType type, String value, Map<String, String> descriptionMap, Map<String, String> helpTextMap, Property property) {
        this.type = type;
        this.value = value;
        // The description and help maps are wrapped read-only, but changes to the caller's
        // original maps still show through.
        this.descriptionMap = descriptionMap == null ? null : Collections.unmodifiableMap(descriptionMap);
        this.helpTextMap = helpTextMap == null ? null : Collections.unmodifiableMap(helpTextMap);
        this.children = new ArrayList<>();
        this.property = property;
    }

    public SuggestionType getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    /**
     * Deprecated - use getDescriptionMap instead.
     * @return always null.
     */
    @Deprecated
    public String getDetail() {
        return null;
    }

    /**
     * Returns map of language ids mapped to text descriptions for this APEXLang suggestion.
     * @return Map of language ids mapped to text descriptions
     */
    public Map<String, String> getDescriptionMap() {
        return descriptionMap;
    }

    /**
     * Returns help text map for this APEXLang suggestion.
     * @return map of help text per language
     */
    public Map<String, String> getHelpTextMap() {
        return helpTextMap;
    }

    public Property getProperty() {
        return property;
    }

    public List<APEXLangSuggestion> getChildren() {
        return children;
    }
    
    /**
     * Returns suggestions of one type in natural string order, or null when values is null; the
     * list returned by toList cannot be modified.
     */
    public static List<APEXLangSuggestion> fromStrings(Collection<String> values, APEXLangSuggestion.SuggestionType type) {
        if (values != null) {
            return values.stream().sorted()
                    .map(v -> new APEXLangSuggestion(type, v)).toList();
        }
        return null;
    }
}
