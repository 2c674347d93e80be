package oracle.dbtools.rest.metadata.catalog.swagger.types;

import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.rest.metadata.catalog.swagger.model.Parameter;

/**
 * Writes the OpenAPI schema of a database type.
 */
public class ORDSTypes {

    /**
     * Writes the schema of the type of an out parameter: here, for any type, a string.
     */
    public void handleComplexOutType(JSONWriter json, String type, Parameter originalParameter) {
        // The type and parameter are ignored: every out parameter is described as a string.
        json.startObject();
        json.property("type", "string");
        json.endObject();
    }
}
