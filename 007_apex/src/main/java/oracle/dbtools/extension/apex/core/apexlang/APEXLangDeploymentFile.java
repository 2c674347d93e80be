package oracle.dbtools.extension.apex.core.apexlang;

import jakarta.json.Json;
import jakarta.json.JsonException;
import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;
import jakarta.json.JsonWriter;
import jakarta.json.JsonWriterFactory;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/**
 * An object representing the deployment file specific
 * parts of an APEXLang deployment project.<br/>
 *
 * The raw data can be read from and written to the
 * project at any time by using {@link #getData} and
 * {@link #setData} methods. However it is recommended
 * to make use of simplified methods operating on the
 * data instead. <br/>
 *
 * All of the methods will also work if the file doesn't
 * exist at all in the project.
 */
public class APEXLangDeploymentFile {

    private JsonObject deploymentFileJsonObject;
    private Path sourcePath;
    
    public APEXLangDeploymentFile() {
        deploymentFileJsonObject = Json.createObjectBuilder().build();
        sourcePath = null;
    }

    public APEXLangDeploymentFile(Path sourcePath) throws IOException {
        // Throws IOException if the file cannot be read or does not hold a JSON object.
        this(sourcePath, Files.readString(sourcePath));
    }

    public APEXLangDeploymentFile(Path sourcePath, String jsonContent) throws IOException {
        // Null content is read as an empty string, which fails to parse and ends in an
        // IOException.
        try (JsonReader reader = Json.createReader(new StringReader(jsonContent != null ? jsonContent : ""))) {
            deploymentFileJsonObject = reader.readObject();
            this.sourcePath = sourcePath;
        } catch (JsonException ex) {
            // Only the message is kept; the original exception is not attached as the cause.
            throw new IOException(ex.getMessage());
        }
    }

    public Path getSourcePath() {
        return sourcePath;
    }

    @Override
    public String toString() {
        Map<String, Object> config = Map.of("jakarta.json.stream.JsonGenerator.prettyPrinting", true);
        JsonWriterFactory writerFactory = Json.createWriterFactory(config);
        
        StringWriter writer = new StringWriter();
        try (JsonWriter jsonWriter = writerFactory.createWriter(writer)) {
            jsonWriter.write(deploymentFileJsonObject);
        }
        
        String pretty = writer.toString();
        String adjusted = adjustIndentation(pretty);
        // Always ends with a trailing newline.
        return adjusted.endsWith("\n") ? adjusted : adjusted + "\n";
    }
    
    private String adjustIndentation(String pretty) {
    	// The -1 limit keeps trailing empty strings so the line count and the final newline
    	// survive.
    	String[] lines = pretty.split("\n", -1);
		StringBuilder builder = new StringBuilder(pretty.length());

		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];

			int leadingSpaces = 0;

			while (leadingSpaces < line.length() && line.charAt(leadingSpaces) == ' ') {
				leadingSpaces++;
			}

			// Halve the indentation width
			int remove = leadingSpaces / 2;

			builder.append(line.substring(remove));

			if (i < lines.length - 1) {
				builder.append('\n');
			}
		}
		return builder.toString();
    }

    /**
     * Get the raw {@link JsonValue} at the given fully
     * qualified, dot separated json path.<br/>
     *
     * The json path must be fully qualified, meaning it
     * must consist of mapping keys all the way down from
     * the root of the deployment file.<br/>
     *
     * For example: {@code application.languages}<br/>
     *
     * Returns null if the path is blank, contains an empty
     * segment or no value is present at that path.<br/>
     */
    public JsonValue getData(String jsonPath) {
    	if (jsonPath == null || jsonPath.isBlank()) {
    	    return null;
    	}
    	
    	// A trailing dot produces no empty segment from split, so "a.b." reads the same as "a.b".
    	String[] segments = jsonPath.split("\\.");
    	JsonValue current = deploymentFileJsonObject;
    	
    	for (String segment : segments) {
    	    if (segment.isEmpty()) {
    	        return null;
    	    }
    	    
            // Stops when an intermediate value is not an object, e.g. "a.b" where "a" is a string.
            if (current == null || current.getValueType() != JsonValue.ValueType.OBJECT) {
                return null;
            }
            
            JsonObject currentObject = current.asJsonObject();
            
            current = currentObject.get(segment);
            if (current == null) {
                return null;
            }
        }
        
        return current;
    }
    
    public String getString(String jsonPath) {
        JsonValue value = getData(jsonPath);
        return (value != null && value.getValueType() == JsonValue.ValueType.STRING) 
            ? ((JsonString) value).getString() 
            : null;
    }
    
    public Boolean getBoolean(String jsonPath) {
        JsonValue value = getData(jsonPath);
        if (value == null) return null;
        if (value.getValueType() == JsonValue.ValueType.TRUE) return Boolean.TRUE;
        if (value.getValueType() == JsonValue.ValueType.FALSE) return Boolean.FALSE;
        return null;
    }
    
    public BigDecimal getNumber(String jsonPath) {
        JsonValue value = getData(jsonPath);
        return (value != null && value.getValueType() == JsonValue.ValueType.NUMBER) 
            ? ((JsonNumber) value).bigDecimalValue() 
            : null;
    }
    
    public JsonObject getObject(String jsonPath) {
        JsonValue value = getData(jsonPath);
        return (value != null && value.getValueType() == JsonValue.ValueType.OBJECT) 
            ? value.asJsonObject() 
            : null;
    }

    /**
     * Set the json data at the given fully qualified, dot
     * separated json path to the given raw {@link JsonValue}.<br/>
     *
     * The json path must be fully qualified, meaning it
     * must consist of mapping keys all the way down from
     * the root of the deployment file.<br/>
     *
     * For example: {@code application.languages}<br/>
     *
     * If no value is present for the given target json
     * path this value will be accessible in the file
     * afterwards.<br/>
     *
     * If values are present for the given target json
     * path all of them will be replaced by the new
     * value instance.<br/>
     *
     * A blank path or a path with an empty segment
     * leaves the deployment file unchanged.<br/>
     */
    public void setData(String jsonPath, JsonValue value) {
        if (jsonPath == null || jsonPath.isBlank()) {
            return;
        }
        
        String[] segments = jsonPath.split("\\.");
        for (String segment : segments) {
            if (segment.isEmpty()) {
                return;
            }
        }
        
        // A null value is stored as JSON null, not as a removed key.
        JsonValue valueToSet = (value != null) ? value : JsonValue.NULL;
        // JsonObject is immutable, so the whole path is rebuilt and the root replaced.
        deploymentFileJsonObject = setDataRecursive(deploymentFileJsonObject, segments, 0, valueToSet);
    }

    /**
     * Set the json data at the given fully qualified, dot
     * separated json path to the given raw {@link String}.<br/>
     *
     * @see #setData(String, JsonValue)
     */
    public void setData(String jsonPath, String value) {
        JsonValue v = value == null ? JsonValue.NULL : Json.createValue(value);
        setData(jsonPath, v);
    }

    /**
     * Set the json data at the given fully qualified, dot
     * separated json path to the given boolean.<br/>
     *
     * @see #setData(String, JsonValue)
     */
    public void setData(String jsonPath, boolean value) {
        setData(jsonPath, value ? JsonValue.TRUE : JsonValue.FALSE);
    }

    /**
     * Set the json data at the given fully qualified, dot
     * separated json path to the given {@link BigDecimal}.<br/>
     *
     * @see #setData(String, JsonValue)
     */
    public void setData(String jsonPath, BigDecimal value) {
        JsonValue v = (value == null) ? JsonValue.NULL : Json.createValue(value);
        setData(jsonPath, v);
    }
    
    /**
     * Rebuilds each object on the path; a non-object value in the way is replaced by a new empty
     * object, discarding it.
     */
    private JsonObject setDataRecursive(JsonObject source, String[] segments, int index, JsonValue valueToSet) {
        JsonObject current = (source != null) ? source : Json.createObjectBuilder().build();
        String key = segments[index];
        
        // Build a copy of the current object, excluding the key we're updating/creating
        // This effectively "replaces" the key if it existed.
        JsonObjectBuilder builder = Json.createObjectBuilder();
        // The updated key is re-added at the end, so its position in the output moves to last.
        current.forEach((k, v) -> {
            if (!k.equals(key)) {
                builder.add(k, v);
            }
        });
        
        // If we are at the last segment, add the value we want to set
        if (index == segments.length - 1) {
            builder.add(key, valueToSet);
        } else {
            // Otherwise recurse to handle the next level
            // If the key exists and is an object, get it; otherwise create a new empty object
            JsonValue existingChild = current.get(key);
            JsonObject childObject = (existingChild != null && existingChild.getValueType() == JsonValue.ValueType.OBJECT) 
                ? existingChild.asJsonObject() 
                : Json.createObjectBuilder().build();
                
            JsonObject updatedChild = setDataRecursive(childObject, segments, index + 1, valueToSet);
            builder.add(key, updatedChild);
        }
        
        return builder.build();
    }

}
