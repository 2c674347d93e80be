package oracle.apexlang.metametadata;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * Definition of how plugin metadata shall be mapped to meta-metadata. 
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
public class Plugins {
	/** Component type for plugins */
	private String componentTypeId;
	
	//-------------------------
	// standard attribute id's
	//-------------------------
	/** Component type property id for the component type of an attribute */
	private String typePropertyId;
	/** Component type property for the APEX-lang name of an object */
	private String apexLangNamePropertyId;
	/** Component type property for the internal name of an object */
	private String internalNamePropertyId;
	/** Component type property to define the theme of the plugin */
	private String themePropertyId;
	/** Component type property for the Component type of a template */
	private String templateComponentTypePropertyId;
	/** Component type property for the label of objects */
	private String labelPropertyId;
	/** Component type property for the help text of objects */
	private String helpTextPropertyId;
	/** Component type property that flags a deprecated plugin */
	private String isDeprecatedPropertyId;
	/** componentTypePropertyIds accessible for component type */
	private String[] componentTypePropertyIds;
	/** Component type properties for the standard attributes */
	private String[] stdAttributesPropertyIds;
	
	//-------------------------
	// Sub-objects with ids
	//-------------------------
	/** Metadata for standard attributes */
	private StdAttributes stdAttributes;
	/** Metadata for custom attribute groups */
	private CustomAttributeGroups customAttributeGroups;
	/** Metadata for custom attributes */
	private CustomAttributes customAttributes;
	/** Metadata for slots */
	private Slots slots;
	/** Metadata for action templates */
	private ActionTemplates actionTemplates;
	/** Metadata for action and templates positions */
	private ActionPositions actionPositions;
	/** Metadata for events */
	private Events events;
	
	/**
	 * Unlike Plugins, this class does not ignore unknown JSON properties.
	 */
	@Getter
	@Setter
	public static class ActionTemplates {
		/** Component type for plugins */
		private String componentTypeId;
		
		// Properties
		private String apexLangNamePropertyId;
		private String typePropertyId;
	}
	
	@Getter
	@Setter
	public static class ActionPositions {
		/** Component type for plugins */
		private String componentTypeId;
		
		// Properties
		private String apexLangNamePropertyId;
	}

	@Getter
	@Setter
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class StdAttributes {
		/** Component type for plugins */
		private String componentTypeId;
		
		// Properties
		private String isRequiredPropertyId;
	}
	
	@Getter
	@Setter
	public static class Slots {
		/** Component type for plugins */
		private String componentTypeId;
		
		// Properties
		private String apexLangNamePropertyId;
		private String valuePropertyId;
	}
	
	@Getter
	@Setter
	public static class Events {
		/** Component type for plugins */
		private String componentTypeId;
		
		// Properties
		private String apexLangNamePropertyId;
		private String valuePropertyId;
	}
	
	/**
	 * Unknown JSON keys are ignored here and in StdAttributes and Plugins only; the other nested
	 * classes lack the annotation, so an unexpected key in them fails deserialization unless the
	 * mapper is configured to allow it.
	 */
	@Getter
	@Setter
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class CustomAttributes {
		/** Component type for custom attribute plugins */ 
		private String componentTypeId;

		// Properties
		private String apexLangNamePropertyId;
		private String attributeStaticIdPropertyId;
		private String attributeNoPropertyId;
		private String typePropertyId;
		private String scopePropertyId;
		private String[] componentTypePropertyIds;
		/**
		 * The type is the nested Plugins.Template, not CustomAttributeGroups.Template; both
		 * classes share the simple name Template.
		 */
		private Map<String, Template> templates;
	}
		
	/**
	 * One mapping per template key of CustomAttributes; each side may be null when absent from the
	 * JSON, so readers must check before dereferencing.
	 */
	@Getter
	@Setter
	public static class Template {
		private Property property;
		private ComponentProperty componentProperty;
		
		
		@Getter
		@Setter

		public static class Property {
			private Type type;
			private PropertyName name;
			private Map<String, PropertyLabelLang> label;
			private GroupId groupId;
			private MaxLen maxLen;
			private TextCase textCase;
			private DeprecatedValue deprecatedValues;
			/**
			 * required = false matches Jackson's default; an absent key leaves the field null.
			 */
			@JsonProperty(required = false)
			private MultiValueDelimiter multiValueDelimiter;
			@JsonProperty(required = false)
			private LOV lov;
			

			@Getter
			@Setter
			public static class PropertyName {
				private String propertyId;
			}
			
			@Getter
			@Setter
			public static class GroupId {
				private String propertyId;
				private String defaultValue;
			}
			
			@Getter
			@Setter
			public static class MaxLen {
				/**
				 * Each of propertyId, defaultValue and value may be absent; callers cannot assume
				 * any one of them is set.
				 */
				@JsonProperty(required = false)
				private String propertyId;
				@JsonProperty(required = false)
				private String defaultValue;
				@JsonProperty(required = false)
				private String value;
			}
			
			/**
			 * Either propertyId or value may be missing, so both can be null.
			 */
			@Getter
			@Setter
			public static class TextCase {
				@JsonProperty(required = false)
				private String propertyId;
				@JsonProperty(required = false)
				private String value;
			}
			
			@Getter
			@Setter
			public static class DeprecatedValue {
				private String propertyId;
			}
			
			@Getter
			@Setter
			public static class MultiValueDelimiter {
				private String value;
			}
			
			/**
			 * Describes how the list of values of a custom attribute is built; values and
			 * staticValues are independent arrays of different types.
			 */
			@Getter
			@Setter
			public static class LOV {
				private LOVPluginType type;
				private LOVComponentTypeId componentTypeId;
				private LOVScope scope;
				private LOVValue[] values;
				/**
				 * The fully qualified name is needed because the nested LOVValue class declared
				 * below shadows the top-level LOVValue of this package.
				 */
				private oracle.apexlang.metametadata.LOVValue[] staticValues;
				private ParentAttribute parentAttribute;
				
				
				@Getter
				@Setter
				public static class ParentAttribute {
					private String propertyId;
				}
				
				/**
				 * Each element names the component type and property that supply one part of a
				 * list entry.
				 */
				@Getter
				@Setter
				public static class LOVValue {
					private LOVValueElement name;
					private LOVValueElement r;
					/**
					 * The map is keyed by the JSON object keys, one entry per key.
					 */
					private Map<String, LOVValueElement> d;
					private Map<String, LOVValueElement> helpText;
					private LOVValueElement isDeprecated;
					
					@Getter
					@Setter
					public static class LOVValueElement {
						private String componentTypeId;
						private String propertyId;
					}
				}
				
				@Getter
				@Setter
				public static class LOVScope {
					private String propertyId;
				}
				
				/**
				 * Either propertyId or value may be given, and either may be null.
				 */
				@Getter
				@Setter
				public static class LOVComponentTypeId {
					@JsonProperty(required = false)
					private String propertyId;
					@JsonProperty(required = false)
					private String value;
				}
				
				/**
				 * value deserializes into the LOV.LOVType enum, so an unrecognized name fails the
				 * read.
				 */
				@Getter
				@Setter
				public static class LOVPluginType {
					@JsonProperty(required = false)
					private String propertyId;
					/**
					 * The fully qualified name selects the top-level LOV.LOVType, since the
					 * enclosing nested class LOV shadows the package-level LOV.
					 */
					@JsonProperty(required = false)
					private oracle.apexlang.metametadata.LOV.LOVType value;
				}
				
			}
			
			@Getter
			@Setter
			public static class Type {
				private String value;
			}
			
			@Getter
			@Setter
			public static class PropertyLabelLang {
				private String propertyId;
			}
			
		}
		
		@Getter
		@Setter
		public static class ComponentProperty {
			private IsRequired isRequired;
			private DefaultValue defaultValue;
			private ComponentPropertyDependingOn[] dependingOn;
			private APIParameter apiParameter;
			private Map<String, HelpTextLang> helpText;
			
			
			/**
			 * value is a boxed Boolean so an absent key stays null rather than false.
			 */
			@Getter
			@Setter
			public static class IsRequired {
				@JsonProperty(required = false)
				private String propertyId;
				@JsonProperty(required = false)
				private Boolean value;
			}
			
			/**
			 * propertyIds may be null or empty when absent; defaultValue is optional.
			 */
			@Getter
			@Setter
			public static class DefaultValue {
				private String[] propertyIds;
				@JsonProperty(required = false)
				private String defaultValue;
			}
			
			/**
			 * Each field wraps a single property id; any of them may be null when the key is
			 * missing.
			 */
			@Getter
			@Setter
			public static class ComponentPropertyDependingOn {
				private PropertyId id;
				private PropertyId hasToExist;
				private PropertyId type;
				private PropertyId values;
				private PropertyId value;

				
				@Getter
				@Setter
				public static class PropertyId {
					private String propertyId;
				}
			}
			
			/**
			 * dataType is optional; pluginExpression has no required flag and is read as given.
			 */
			@Getter
			@Setter
			public static class APIParameter {
				private String pluginExpression;
				@JsonProperty(required = false)
				private String dataType;
			}
			
			@Getter
			@Setter
			public static class HelpTextLang {
				private String propertyId;
			}
		}
	}

	@Getter
	@Setter
	public static class CustomAttributeGroups {
		/** Component type for custom attribute plugins */
		private String componentTypeId;
		
		// Template
		private Template template;
		
		
		/**
		 * Maps the name and per-language labels of a custom attribute group.
		 */
		@Getter
		@Setter
		public static class Template {
			private TemplateName name;
			private Map<String, TemplateLabelLang> label;
			
			
			@Getter
			@Setter
			public static class TemplateName {
				private String propertyId;
			}
			
			
			@Getter
			@Setter
			public static class TemplateLabelLang {
				private String propertyId;
			}
		}
	}
	
}
