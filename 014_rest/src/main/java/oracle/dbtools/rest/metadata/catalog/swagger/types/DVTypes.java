/*
 * Maps a database or JSON type name onto an OpenAPI schema object written through a JSONWriter,
 * choosing the schema type and, where it applies, a format or pattern. handleComplexOutType picks
 * one branch using the upper-cased name and opens one object. writeExtendedProperties then copies
 * a fixed set of constraint keywords from a caller-supplied JsonObject, checking each value's JSON
 * kind with validators that throw OpenAPIException. Finally the primary-key and nullable flags are
 * added and the object is closed. The three-argument override inherited from ORDSTypes reuses the
 * same mapping with no extra properties and both flags off.
 */
package oracle.dbtools.rest.metadata.catalog.swagger.types;

import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.util.Iterator;
import java.util.Map;

import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.rest.metadata.catalog.swagger.OpenAPIException;
import oracle.dbtools.rest.metadata.catalog.swagger.model.Parameter;

public class DVTypes extends ORDSTypes {
    
    /**
     * ISO 8601 duration text, used as the schema pattern for both interval kinds. The first
     * alternative takes P, optional number-plus-unit date parts (Y, M, D, W), an optional T and
     * optional H, M, S parts, so "P1DT2H30M" matches as P, 1D, T, 2H, 30M. The second alternative
     * takes P followed by the fixed form yyyy-mm-ddThh:mm:ss, as in "P0001-02-03T04:05:06".
     */
    public static final String INVTERVAL_PATTERN = "^P(((\\d+((\\.|\\,)\\d)?)(Y|M|D|W){0,1})*)?(T{1})?(((\\d+((\\.|\\,)\\d)?)(H|M|S){1})*)?$|^P\\d{4}-\\d{2}-\\d{2}T(\\d{2}:\\d{2}:\\d{2})$";

    /**
     * Ignores originalParameter and calls the full overload with no extended properties and both
     * flags false, so the output holds only the type mapping.
     */
    @Override
    public void handleComplexOutType(JSONWriter json, String type, Parameter originalParameter) {
        handleComplexOutType(json, type, null, false, false);
    }

    /**
     * isPrimaryKey and isNullable are unboxed at the flag checks, so both must be non-null
     * whenever type is non-null. properties may be null.
     */
    public void handleComplexOutType(JSONWriter json, String type, JsonObject properties, Boolean isPrimaryKey, Boolean isNullable) {
    	// A null type writes nothing, not even an empty object, so the writer is left exactly as
    	// it was.
    	if (type == null) return;
    	
        // Handle Type
        String upperType = type.toUpperCase();
       // The name is upper-cased once because the startsWith and endsWith tests below are
       // case-sensitive. With it, "timestamp(6)" reaches the TIMESTAMP branch, and
       // writeExtendedProperties receives the same upper-cased name. The branches are tested in
       // order and the first match wins. Every branch opens exactly one object, which the call
       // after the flags closes.
       if ("STRING".equalsIgnoreCase(upperType)) {
            json.startObject();
            json.property("type", "string");
        } else if ("BOOLEAN".equalsIgnoreCase(upperType)) {
            json.startObject();
            json.property("type", "boolean");
        } 
        else if ("NULL".equalsIgnoreCase(upperType)) {
            //Parameters does not have a nullable property, bind in plsql can be both in parameter
            //and out parameter, so JSON Schema 'type' needs to be a string if a in parameter is , and
            // type need to be a nullable if only out.
            //
            //Example:
            //x-ords-params:{'{"BIND1":"TODAY'S NEWS","BIND2":null}'}
            //... USING P_BIND1, P_BIND2
            json.startObject();
            json.property("type", "string");
            json.propertyName("nullable");
            json.value(true);
        } 
        else if ("NUMBER".equalsIgnoreCase(upperType)) {
            json.startObject();
            json.property("type", "number");
        } else if ("INTEGER".equalsIgnoreCase(upperType)) {
            json.startObject();
            json.property("type", "integer");
        } else if ("LONG".equalsIgnoreCase(upperType)) {
            json.startObject();
            json.property("type", "integer");
            json.property("format", "int64");
        } else if ("DOUBLE".equalsIgnoreCase(upperType)) {
            json.startObject();
            json.property("type", "number");
            json.property("format", "double");
        } else if ("FLOAT".equalsIgnoreCase(upperType)) {
            json.startObject();
            json.property("type", "number");
            json.property("format", "float");
        }
        else if ("INTERVALDS".equalsIgnoreCase(upperType) || "DSINTERVAL".equalsIgnoreCase(upperType)) {
            json.startObject();
            json.property("type", "string");
            json.property("pattern", INVTERVAL_PATTERN);
        } else if ("INTERVALYM".equalsIgnoreCase(upperType) || "YMINTERVAL".equalsIgnoreCase(upperType)) {
            json.startObject();
            json.property("type", "string");
            json.property("pattern", INVTERVAL_PATTERN);
        } else if ("DATE".equalsIgnoreCase(upperType) || upperType.startsWith("TIMESTAMP")) {
            json.startObject();
            json.property("type", "string");
            json.property("format", "date-time");
        } else if ("VARCHAR2".equalsIgnoreCase(upperType)) {
            json.startObject();
            json.property("type", "string");
        } else if ("VARCHAR".equalsIgnoreCase(upperType)) {
            json.startObject();
            json.property("type", "string");
        } else if (upperType.startsWith("ANY")) {
            json.startObject();
            json.property("type", "string");
        } else if ("BINARY".equalsIgnoreCase(upperType)) {
            json.startObject();
            json.property("type", "string");
            json.property("format", "byte");
        } else if ("BINARYDOUBLE".equalsIgnoreCase(upperType)) {
            json.startObject();
            json.property("type", "number");
            json.property("format", "double");
        } else if ("BINARYFLOAT".equalsIgnoreCase(upperType)) {
            json.startObject();
            json.property("type", "number");
            json.property("format", "float");
        } else if ("BFILE".equalsIgnoreCase(upperType)) {
            json.startObject();
            json.property("type", "string");
            json.property("format", "byte");
        } else if (upperType.endsWith("BLOB")) {
            json.startObject();
            json.property("type", "string");
            json.property("format", "byte");
        } else if (upperType.endsWith("CLOB")) {
            json.startObject();
            json.property("type", "string");
        } else if (upperType.endsWith("LOB")) {
            json.startObject();
            json.property("type", "string");
        } else if (upperType.endsWith("BFILE")) {
            json.startObject();
            json.property("type", "string");
        } else if (upperType.endsWith("RAW")) {
            json.startObject();
            json.property("type", "string");
            json.property("format", "byte");
        } else if ("CHAR".equalsIgnoreCase(upperType)) {
            json.startObject();
            json.property("type", "string");
        } else if ("JSON".equalsIgnoreCase(upperType)) {
            json.startObject();
        } else if ("VECTOR".equalsIgnoreCase(upperType)) {
            // A vector becomes an array of double numbers. The nested items object is opened and
            // closed here, leaving the outer object for the closing call.
            json.startObject();
            json.property("type", "array");
            json.propertyName("items");
            json.startObject();
            json.property("type", "number");
            json.property("format", "double");
            json.endObject();
        } 
        else {
            // Unknown types are described as strings
            json.startObject();
            json.property("type", "string");
        }
        
        // Extended keywords are written into the same open object, after the mapped type, format
        // or pattern.
        this.writeExtendedProperties(json, upperType, properties);
        
        if (isPrimaryKey) { 
            // The marker is written as the string "true", not as a JSON boolean, unlike nullable
            // below.
            json.property("x-ords-primary-key", "true");
        }
        
        if (isNullable) {
            json.propertyName("nullable");
            json.value(true);
        }
        json.endObject();

    }

    /**
     * Copies recognised constraint keywords from properties into the open object. Unrecognised
     * keys are skipped without error. A recognised key with the wrong JSON value kind throws
     * OpenAPIException partway through, after earlier entries have already been written.
     */
    private void writeExtendedProperties(JSONWriter json, String type, JsonObject properties) {
        // 'NULL' type for bind parameter does not support extended properties
        if ("NULL".equalsIgnoreCase(type) || properties == null)
            return;

        Iterator<Map.Entry<String, JsonValue>> iter = properties.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, JsonValue> entry = iter.next();
            String key = entry.getKey();
            JsonValue value = entry.getValue();

            // The key classes are matched ignoring case and do not overlap, so at most one of the
            // three blocks below acts on each entry. A continue in any block just moves on to the
            // next entry.
            boolean isSimpleRanged = "minimum".equalsIgnoreCase(key) || "maximum".equalsIgnoreCase(key);
            boolean isNumericalProperty = "minLength".equalsIgnoreCase(key) || "maxLength".equalsIgnoreCase(key) || "multipleOf".equalsIgnoreCase(key) || isSimpleRanged;
            boolean isExclusiveProperty = "exclusiveMinimum".equalsIgnoreCase(key) || "exclusiveMaximum".equalsIgnoreCase(key);
            boolean isStringProperty = "pattern".equalsIgnoreCase(key) || "format".equalsIgnoreCase(key);
    	    // type is the upper-cased name, so the case-sensitive DATE and contains checks match.
    	    // DSINTERVAL, INTERVALYM and TIMESTAMP(6) all count as date types here.
    	    boolean isDateType = type.contains("INTERVAL") || "DATE".equals(type) || type.contains("TIMESTAMP");
            
            if (isNumericalProperty) {
            	// For date and interval types, minimum and maximum are dropped without validation.
            	// minLength, maxLength and multipleOf are still validated and written for those
            	// types.
            	if (isDateType && isSimpleRanged)
            		continue;
            	
            	validateNumericExtendedProperty(key, value);
            	JsonNumber numericValue = (JsonNumber)value;
            	
            	// The key is written with the caller's spelling, so "MINLENGTH": 3 stays
            	// upper-case, because the matching above ignored case.
            	json.propertyName(key);
            	json.value(numericValue.numberValue());
            }

        	if (isExclusiveProperty) {
        		if (isDateType)
        			continue;
        		
        		validateExclusiveExtendedProperty(key, value);
        		JsonNumber numericValue = (JsonNumber)value;
            	
        		// An exclusive bound becomes a plain bound plus a boolean flag. For example,
        		// {"exclusiveMinimum": 5} is written as "minimum": 5 followed by
        		// "exclusiveMinimum": true.
        		if ("exclusiveMinimum".equalsIgnoreCase(key)) {
            		json.propertyName("minimum");
            		json.value(numericValue.numberValue());
        		}
        		else {
            		json.propertyName("maximum");
            		json.value(numericValue.numberValue());
        		}
        		
        		// Boolean exclusive flag next to the bound
                json.propertyName(key);
                json.value(true);
        	}

        	if (isStringProperty) {
        		boolean isStringFamilyType = "STRING".equalsIgnoreCase(type) || "CLOB".equalsIgnoreCase(type) || "VARCHAR".equalsIgnoreCase(type) || "VARCHAR2".equalsIgnoreCase(type);

        		// pattern and format are kept only for STRING, CLOB, VARCHAR and VARCHAR2, matched
        		// by exact name. For CHAR, NCLOB or any other type they are dropped silently
        		// rather than raising an error.
        		if (!isStringFamilyType)
        			continue;

        		validateStringExtendedProperty(type, key, value);
        		JsonString stringValue = (JsonString)value;
        		json.property(key, stringValue.getChars());
        	}
        }
    }
    
    /**
     * Exclusive bounds follow the same rule as the other numeric keywords: the value must be a
     * JSON number.
     */
    private void validateExclusiveExtendedProperty(String propertyName, JsonValue propertyValue) {
    	this.validateNumericExtendedProperty(propertyName, propertyValue);
    }

	private void validateNumericExtendedProperty(String propertyName, JsonValue propertyValue) {
		// Throws with the key name and the actual value kind. For example, "minimum": "5" fails as
		// STRING.
		if (!JsonValue.ValueType.NUMBER.equals(propertyValue.getValueType()))
			throw OpenAPIException.invalidNumericExtendedPropertyValue(propertyName, propertyValue.getValueType().name());
	}
	
	/**
	 * Extended string properties are accepted only when the type is of the string family (STRING,
	 * CLOB, VARCHAR, VARCHAR2) and the value is a JSON string. Otherwise an OpenAPIException is thrown.
	 */
	private void validateStringExtendedProperty(String type, String propertyName, JsonValue propertyValue) {
		if (!"STRING".equalsIgnoreCase(type) && !"CLOB".equalsIgnoreCase(type) && !"VARCHAR".equalsIgnoreCase(type) && !"VARCHAR2".equalsIgnoreCase(type))
			throw OpenAPIException.invalidExtendedPropertyForType(propertyName, type);
			
		if (!JsonValue.ValueType.STRING.equals(propertyValue.getValueType()))
			throw OpenAPIException.invalidStringExtendedPropertyValue(propertyName, propertyValue.getValueType().name());
	}

}
