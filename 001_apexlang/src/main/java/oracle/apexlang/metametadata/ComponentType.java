/*
 * Holds a component type's metadata as nested data classes. Jackson fills them from JSON, and
 * Lombok generates their getters and setters. Property definitions are held in a map with string
 * keys, and many fields point at other entries by string ids. DependingOn is the shared condition
 * tree used by properties, lists of values, parents and features. The one custom step is
 * IsRequiredDeserializer, which lets a property's isRequired be a boolean, a string or a
 * condition.
 */
package oracle.apexlang.metametadata;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.IOException;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ComponentType {

    /**
     * Singular and plural forms as plain strings, unlike Title, whose singular and plural are
     * string-to-string maps.
     */
    private Name name;
    private Integer insertOrder;
    private String filePath;
    private Api api;
    private Parent parent;
    /**
     * String-keyed property definitions, in whatever Map implementation Jackson chooses when it
     * reads the JSON.
     */
    private Map<String, ComponentProperty> properties;
    private String externalIdentifierPropertyId;
    private String[] displayPropertyIds;
    private Title title;
    private String defaultGroupId;

    /**
     * A Boolean wrapper, so a missing key leaves null, which callers can tell apart from an
     * explicit false.
     */
    @JsonProperty(required = false)
    private Boolean includeIfReferenced;

    @JsonProperty(required = false)
    private String seqPropertyId;

    @JsonProperty(required = false)
    private Plugin plugin;

    @JsonProperty(required = false)
    private ExternalFile externalFile;

    private CheckUniqueness[] checkUniqueness;

    @JsonProperty(required = false)
    private Feature[] features;

    /**
     * Names the plugin types and property ids this component type works with, with optional
     * attribute scopes keyed by string and an optional API expression.
     */
    @Getter
    @Setter
    public static class Plugin {
        private String[] types;
        private String propertyId;

        @JsonProperty(required = false)
        private Map<String, DependingOn> attributeScopes;
        @JsonProperty(required = false)
        private String componentTypeId;
        @JsonProperty(required = false)
        private String[] requiredProperties;
        @JsonProperty(required = false)
        private String[] supportedTemplateComponents;
        @JsonProperty(required = false)
        private String[] requiredPropertyIds;
        @JsonProperty(required = false)
        private API api;
        @JsonProperty(required = false)
        private String componentTypeName;

        @Getter
        @Setter
        public static class API {
            private APIExpression expression;
        }
        /**
         * Describes an expression built around a named property, with optional pre and post text
         * that stay null when absent.
         */
        @Getter
        @Setter
        public static class APIExpression {
            private String property;
            @JsonProperty(required = false)
            private String pre;
            @JsonProperty(required = false)
            private String post;
        }
    }

    @Getter
    @Setter
	public static class Title {
        private Map<String, String> singular;
        private Map<String, String> plural;
    }

    @Getter
    @Setter
	public static class Name {
        private String singular;
        private String plural;
    }

    @Getter
    @Setter
	public static class Api {
        private String expression;
    }

    /**
     * Links this component type to a parent component type by id, with optional conditions and
     * optional minimum and maximum component counts.
     */
    @Getter
    @Setter
	public static class Parent {
        private String componentTypeId;

        @JsonProperty(required = false)
        private String propertyId;

        @JsonProperty(required = false)
        private DependingOn dependingOn;

        /**
         * Integer wrappers here stay null when absent, so null means no bound rather than zero.
         */
        @JsonProperty(required = false)
        private Integer minComponents;

        @JsonProperty(required = false)
        private Integer maxComponents;

        /**
         * A primitive, so it is false when the key is missing. Lombok names its accessors
         * isOneToOneRelation and setOneToOneRelation.
         */
        @JsonProperty(required = false)
        private boolean isOneToOneRelation;
    }

    @Getter
    @Setter
	public static class ComponentProperty {
        @JsonProperty(required = false)
        private ApiParameter apiParameter;

        /**
         * Declared as Object because the custom deserializer may return a Boolean, a String, a
         * DependingOn or null. Readers must check the runtime type before casting.
         */
        @JsonDeserialize(using = IsRequiredDeserializer.class)
        @JsonProperty(required = false)
        private Object isRequired;
        private String defaultValue;
        /**
         * Only carries an Integer position, which stays null when the JSON omits it.
         */
        private IsDefinedOnTop isDefinedOnTop;

        @JsonProperty(required = false)
        private DependingOn dependingOn;

        @JsonProperty(required = false)
        private LOVComponentProperty lov;

        @JsonProperty(required = false)
        private String nullText;

        @JsonProperty(required = false)
        private String propertyName;

        @JsonProperty(required = false)
        private String groupId;

        @JsonProperty(required = false)
        private String groupName;

        @JsonProperty(required = false)
        private String externalFilePath;

        private Integer displayOrder;

        @JsonProperty(required = false)
        private DeploymentFile deploymentFile;

        @JsonProperty(required = false)
        private Map<String, String> helpText;

        /**
         * Kept for callers that read parents straight from the property. It forwards to the
         * list-of-values block and returns null when that block is absent.
         */
        @Deprecated
        public Parents[] getParents() {
         if(this.lov != null) {
             return this.lov.getParents();
         } else {
             return null;
         }
        }
  }

    @Getter
    @Setter
    public static class DeploymentFile {
        /**
         * The one field in these classes marked required=true; every other annotated field is
         * marked optional. As a wrapper, it still reads as null if nothing sets it.
         */
        @JsonProperty(required = true)
        private Boolean isChangable;
        @JsonProperty(required = false)
        private String compilerParameter;
        @JsonProperty(required = false)
        private String plsqlGetterApi;
    }

    /**
     * List-of-values settings. They can limit values through per-key conditions, a scope, a filter
     * condition and parent links.
     */
    @Getter
    @Setter
    public static class LOVComponentProperty {
        @JsonProperty(required = false)
        private Map<String, DependingOn> valuesDependingOn;
        @JsonProperty(required = false)
        private LOVScope scope;
        @JsonProperty(required = false)
        private DependingOn filter;
        @JsonProperty(required = false)
        private String scopeComponentTypeId;
        @JsonProperty(required = false)
        private Parents[] parents;
    }

    /**
     * Each constant's string equals its own name, so JSON text such as "PAGE" maps to PAGE.
     */
    public enum LOVScope {
        COLUMN("COLUMN"),
        COMPONENT("COMPONENT"),
        PARENT("PARENT"),
        GRANDPARENT("GRANDPARENT"),
        REGION("REGION"),
        PAGE("PAGE"),
        PAGE_AND_GLOBAL("PAGE_AND_GLOBAL"),
        APPLICATION("APPLICATION"),
        PLUGIN("PLUGIN"),
        THEME("THEME"),
        WF_VERSION("WF_VERSION"),
        WORKFLOW("WORKFLOW"),
        WORKSPACE("WORKSPACE"),
        INSTANCE("INSTANCE"),
        SUBSCRIBED_THEME("SUBSCRIBED_THEME");

        private final String value;

        LOVScope(String value) {
            this.value = value;
        }

        /**
         * Makes Jackson write the value string in place of the constant name. Here both are the
         * same text.
         */
        @JsonValue
        public String getValue() {
            return value;
        }
    }


    @Getter
    @Setter
	public static class Feature {
        private String name;
        private DependingOn condition;
    }

	/**
	 * Identifies a parent by any mix of property id, component type id, property name, type id or
	 * plugin attribute static id. Every field is optional.
	 */
	@Getter
	@Setter
	public static class Parents {
        @JsonProperty(required = false)
        private String propertyId;
        @JsonProperty(required = false)
        private String componentTypeId;
        @JsonProperty(required = false)
        private String propertyName;
        @JsonProperty(required = false)
        private String typeId;
        @JsonProperty(required = false)
        private String pluginAttributeStaticId;
    }

    /**
     * A recursive condition node. It can test one property through type with value or values, or
     * hold child nodes in conditions and condition, so a whole tree can be read from nested JSON.
     */
    @Getter
    @Setter
	public static class DependingOn {
        @JsonProperty(required = false)
        private String propertyId;
        /**
         * A primitive, so it is false when omitted. Lombok's getter for it is isHasToExist.
         */
        @JsonProperty(required = false)
        private boolean hasToExist;
        @JsonProperty(required = false)
        private ConditionType type;
        @JsonProperty(required = false)
        private String[] values;
        @JsonProperty(required = false)
        private String value;
        @JsonProperty(required = false)
        private String componentTypeId;
        @JsonProperty(required = false)
        private String propertyName;
        @JsonProperty(required = false)
        private String operator;
        @JsonProperty(required = false)
        private DependingOn[] conditions;
        @JsonProperty(required = false)
        private ValueProperty valueProperty;
        @JsonProperty(required = false)
        private DependingOn condition;
        @JsonProperty(required = false)
        private String pluginAttributeStaticId;
        /**
         * A Boolean wrapper, so absent reads as null, unlike the primitive hasToExist.
         */
        @JsonProperty(required = false)
        private Boolean filteredComponent;
    }

    /**
     * Points at another component type's property by id or plugin attribute static id. Only
     * componentTypeId is left unmarked as optional.
     */
    @Getter
    @Setter
    public static class ValueProperty {
        private String componentTypeId;
        @JsonProperty(required = false)
        private String propertyId;
        @JsonProperty(required = false)
        private String pluginAttributeStaticId;
    }

    /**
     * Condition operators for DependingOn.type. As with LOVScope, each JSON string equals the
     * constant's name, so "IN_LIST" maps to IN_LIST.
     */
    public enum ConditionType {
        EQUALS("EQUALS"),
        STARTS_WITH("STARTS_WITH"),
        IN_LIST("IN_LIST"),
        STARTS_WITH_ANY("STARTS_WITH_ANY"),
        NOT_NULL("NOT_NULL"),
        NULL("NULL"),
        NOT_EQUALS("NOT_EQUALS"),
        NOT_IN_LIST("NOT_IN_LIST"),
        CONTAINS("CONTAINS"),
        NOT_STARTS_WITH("NOT_STARTS_WITH"),
        NOT_CONTAINS("NOT_CONTAINS"),
        NOT_STARTS_WITH_ANY("NOT_STARTS_WITH_ANY"),
        CONTAINS_ANY("CONTAINS_ANY"),
        NOT_CONTAINS_ANY("NOT_CONTAINS_ANY"),
        REGEXP("REGEXP"),
        NOT_REGEXP("NOT_REGEXP"),
        FEATURES("FEATURES"),
        NOT_FEATURES("NOT_FEATURES"),
        EXISTS("EXISTS"),
        NOT_EXISTS("NOT_EXISTS");

        private final String value;

        ConditionType(String value) {
            this.value = value;
        }

        @JsonValue
        public String getValue() {
            return value;
        }
    }

    /**
     * A uniqueness rule: a scope string plus the properties whose combined values are checked,
     * each with its own case sensitivity.
     */
    @Getter
    @Setter
    public static class CheckUniqueness {
        private String scope;
        private PropertyUniqueness[] properties;
    }

    @Getter
    @Setter
    public static class PropertyUniqueness {
        private String propertyId;
        /**
         * A primitive, so a missing key means false. Lombok's getter for it is isCaseSensitive.
         */
        private boolean caseSensitive;
    }

    /**
     * Separate from ComponentProperty.isRequired: this isRequired is a plain Boolean, read by
     * Jackson's default handling.
     */
    @Getter
    @Setter
	public static class ApiParameter {
        private String expression;
        @JsonProperty(required = false)
        private Boolean isRequired;
        @JsonProperty(required = false)
        private String dataType;
    }

    @Getter
    @Setter
	public static class IsDefinedOnTop {
        private Integer position;
    }

    /**
     * Path and optional property ids that name where an external file's name, MIME type, character
     * set and content are taken from.
     */
    @Getter
    @Setter
	public static class ExternalFile {
        private String path;
        @JsonProperty(required = false)
        private String fileNamePropertyId;
        @JsonProperty(required = false)
        private String mimeTypePropertyId;
        @JsonProperty(required = false)
        private String fileCharacterSetPropertyId;
        @JsonProperty(required = false)
        private String fileContentPropertyId;
    }

    /**
     * Reads "isRequired" as a boolean, a text value or a nested DependingOn condition.
     */
    public static class IsRequiredDeserializer extends JsonDeserializer<Object> {
        @Override
        public Object deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JacksonException {
            // Reads the whole value as a tree first, so the node's kind can be inspected before
            // deciding what to build.
            JsonNode node = jp.getCodec().readTree(jp);
            if (node.isBoolean()) {
                // For example, true becomes Boolean.TRUE.
                return node.booleanValue();
            } else if (node.isTextual()) {
                return node.textValue();
            } else if (node.isObject()) {
                // Requires the parser's codec to be an ObjectMapper; any other codec makes this
                // cast throw ClassCastException.
                ObjectMapper objectMapper = (ObjectMapper) jp.getCodec();
                // For example, {"propertyId":"P","type":"EQUALS"} becomes a DependingOn with
                // propertyId P and type EQUALS. Nested conditions are converted recursively.
                return objectMapper.treeToValue(node, DependingOn.class);
            }
            // Numbers and arrays reach this line, so they are read as null rather than failing.
            return null;
        }
    }
}
