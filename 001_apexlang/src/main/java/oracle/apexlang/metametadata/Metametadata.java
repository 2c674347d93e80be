/*
 * Root object of the metadata tree, holding groups, property types, properties, component types,
 * events, plugins and mappings alongside a few plain string settings.
 */
package oracle.apexlang.metametadata;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class Metametadata {
    private Map<String,Group> groups;
    private Map<String, PropertyType> propertyTypes;
    private Map<String,Property> properties;
    private Map<String, ComponentType> componentTypes;
    private List<LOVValue> events;
    private String preImport;
    private String postImport;
    private Mapping mapping;
    private Plugins plugins;
    private String buildID;
    private String generatedArtifactsPath;
}
