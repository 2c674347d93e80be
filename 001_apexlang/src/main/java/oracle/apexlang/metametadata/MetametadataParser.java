/*
 * Loads the metametadata in the constructor. It opens the named zip as a classpath resource,
 * extracts only the entry at APEXLangCompiler.metaMetaDataFilePath, and maps that JSON onto
 * Metametadata. It then denormalises the result: each property gets its group's name, and each
 * component property gets the property's name, group id and group name, so later code can read
 * them from the component property alone. A missing resource, a missing entry or a read failure
 * ends in an IllegalStateException.
 */
package oracle.apexlang.metametadata;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.apexlang.APEXAppFile;
import oracle.apexlang.APEXLangCompiler;
import oracle.apexlang.FileLoader;

/**
 * Reads the metametadata JSON out of a resource zip on the classpath, and copies the property and
 * group names onto the component properties that refer to them.
 */
public class MetametadataParser {
    private final Metametadata metametadata;

    public MetametadataParser(String resourceZipName) {
        String entry = APEXLangCompiler.metaMetaDataFilePath;
        try (InputStream input = MetametadataParser.class.getClassLoader().getResourceAsStream(resourceZipName)) {
            if (input == null) {
                throw new IllegalStateException("Resource " + resourceZipName + " not found");
            }
            // The filter is anchored as ^entry$ so only that path is unpacked, and the returned
            // map is then read by the same path.
            APEXAppFile json = new FileLoader().getFilesFromZipInputStream(input, List.of("^" + entry + "$")).get(entry);
            if (json == null) {
                throw new IllegalStateException(entry + " not found in " + resourceZipName);
            }
            // Unknown JSON fields are skipped, so data with extra fields still loads.
            ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            metametadata = mapper.readValue(json.getContentString(), Metametadata.class);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + entry + " from " + resourceZipName + ": " + e.getMessage(), e);
        }
        denormalise();
    }

    public Metametadata getMetametadata() {
        return metametadata;
    }

    private void denormalise() {
        // A missing groups or properties map is treated as empty rather than causing a failure.
        Map<String, Group> groups = metametadata.getGroups() == null ? Map.of() : metametadata.getGroups();
        Map<String, Property> properties = metametadata.getProperties() == null ? Map.of() : metametadata.getProperties();
        // Group names must reach the properties first, because the component loop below copies
        // property.getGroupName in its turn.
        for (Property property : properties.values()) {
            Group group = groups.get(property.getGroupId());
            // A group name already present is kept; only a missing one is filled from the group.
            if (property.getGroupName() == null && group != null) {
                property.setGroupName(group.getName());
            }
        }
        for (ComponentType componentType : metametadata.getComponentTypes().values()) {
            // An absent properties map is replaced with an empty one, so later code can iterate it
            // without a null check.
            if (componentType.getProperties() == null) {
                componentType.setProperties(new HashMap<>());
            }
            for (Map.Entry<String, ComponentType.ComponentProperty> entry : componentType.getProperties().entrySet()) {
                ComponentType.ComponentProperty componentProperty = entry.getValue();
                Property property = properties.get(entry.getKey());
                // A component property whose key names no known property keeps whatever values it
                // already has.
                if (property == null) {
                    continue;
                }
                // Each field is filled only when it is null, so values set on the component
                // property itself take precedence.
                if (componentProperty.getPropertyName() == null) {
                    componentProperty.setPropertyName(property.getName());
                }
                if (componentProperty.getGroupId() == null) {
                    componentProperty.setGroupId(property.getGroupId());
                }
                if (componentProperty.getGroupName() == null) {
                    componentProperty.setGroupName(property.getGroupName());
                }
            }
        }
    }
}
