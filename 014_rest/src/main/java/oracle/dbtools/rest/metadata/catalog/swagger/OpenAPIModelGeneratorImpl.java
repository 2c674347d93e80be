/*
 * Writes a table or view's OpenAPI 3.0 document as one JSON object through a JSONWriter, in a
 * fixed order: info, servers, paths, then components. generate drives the writing, and operation,
 * parameter and content each write one nested part. Every start they make is matched by an end
 * before they return, so the writer's nesting stays balanced. The collection path always gets get,
 * post and delete, while the {id} path is written only when the object has key columns. Every row
 * body or result refers to one row schema, named after the object and ending in _ITEM.
 */
package oracle.dbtools.rest.metadata.catalog.swagger;

import java.util.Locale;
import java.util.Map;

import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.rest.metadata.catalog.swagger.types.DVTypes;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCTabularGeneratorMetadata;

/**
 * Writes the OpenAPI 3.0 document of a table or view served over HTTP: the operations of its
 * collection and rows, and the schema of a row, each column's type written by {@link DVTypes}.
 */
@Provides
@ApplicationScoped
public class OpenAPIModelGeneratorImpl {

    /**
     * @param server the URL of the schema's path, that of the object's paths
     */
    public void generate(JSONWriter json, JDBCTabularGeneratorMetadata object, String server) {
        // The $ref shared by every operation; e.g. object EMP gives #/components/schemas/EMP_ITEM,
        // matching the schema name written under components below.
        String item = "#/components/schemas/" + object.object() + "_ITEM";
        // Paths are relative to the server URL; e.g. alias emp gives /emp/, and the item path
        // below /emp/{id}.
        String collection = "/" + object.alias() + "/";
        json.startObject();
        json.property("openapi", "3.0.0");
        json.propertyName("info");
        json.startObject();
        json.property("title", object.schema() + "." + object.object());
        json.property("version", "1.0.0");
        json.endObject();
        json.propertyName("servers");
        json.startArray();
        json.startObject();
        json.property("url", server);
        json.endObject();
        json.endArray();
        json.propertyName("paths");
        json.startObject();
        json.propertyName(collection);
        json.startObject();
        // Only this get is marked as a collection, so its response wraps rows in items with
        // hasMore; every other operation refers to a single row.
        operation(json, "get", "The rows, a page at a time, filtered by q", null, "200", item, true, "q", "offset", "limit");
        operation(json, "post", "Inserts a row", item, "201", item, false);
        operation(json, "delete", "Deletes the rows of the filter q", null, "200", null, false, "q");
        json.endObject();
        // Without key columns a row has no identifier, so no item path or its operations are
        // written.
        if (!object.keyColumns().isEmpty()) {
            json.propertyName(collection + "{id}");
            json.startObject();
            json.propertyName("parameters");
            json.startArray();
            // The id parameter is declared once at path level, so all three item operations share
            // it.
            parameter(json, "id", "path");
            json.endArray();
            operation(json, "get", "The row of the key", null, "200", item, false);
            operation(json, "put", "Updates the row of the key", item, "200", item, false);
            operation(json, "delete", "Deletes the row of the key", null, "200", null, false);
            json.endObject();
        }
        json.endObject();
        json.propertyName("components");
        json.startObject();
        json.propertyName("schemas");
        json.startObject();
        json.propertyName(object.object() + "_ITEM");
        json.startObject();
        json.property("type", "object");
        json.propertyName("properties");
        json.startObject();
        DVTypes types = new DVTypes();
        for (Map.Entry<String, String> column : object.columns().entrySet()) {
            // Property names are the column names in lower case, in the order the columns map
            // yields them.
            json.propertyName(column.getKey().toLowerCase(Locale.ROOT));
            // The dictionary type is first renamed by typeName; the fourth argument tells DVTypes
            // whether the column is part of the key.
            types.handleComplexOutType(json, typeName(column.getValue()), null, object.keyColumns().contains(column.getKey()), false);
        }
        // These five ends close properties, the _ITEM schema, schemas, components and the document
        // itself.
        json.endObject();
        json.endObject();
        json.endObject();
        json.endObject();
        json.endObject();
    }

    /**
     * @return the dictionary's type name as {@link DVTypes} names it: BINARY_DOUBLE is BINARYDOUBLE,
     *         INTERVAL DAY(2) TO SECOND(6) is INTERVALDS, the character type LONG is a CLOB
     */
    private static String typeName(String dataType) {
        // The tests run in order, so only a type named exactly LONG becomes CLOB; other names
        // without BINARY_, such as NUMBER, pass unchanged.
        return dataType.startsWith("INTERVAL DAY") ? "INTERVALDS" : dataType.startsWith("INTERVAL YEAR") ? "INTERVALYM"
                : dataType.equals("LONG") ? "CLOB" : dataType.replace("BINARY_", "BINARY");
    }

    /**
     * Writes one operation under its HTTP method name: query parameters when any are given, a
     * request body of the body schema when body is not null, then the success response and a fixed
     * 400 response.
     */
    private static void operation(JSONWriter json, String method, String summary, String body, String status,
            String result, boolean collection, String... queryParameters) {
        json.propertyName(method);
        json.startObject();
        json.property("summary", summary);
        if (queryParameters.length > 0) {
            json.propertyName("parameters");
            json.startArray();
            for (String name : queryParameters) {
                parameter(json, name, "query");
            }
            json.endArray();
        }
        if (body != null) {
            json.propertyName("requestBody");
            json.startObject();
            json.propertyName("content");
            content(json, body, false);
            json.endObject();
        }
        json.propertyName("responses");
        json.startObject();
        json.propertyName(status);
        json.startObject();
        // A null result means no content; e.g. delete gives The rows deleted, the collection get
        // The rows, and put The row.
        json.property("description", result == null ? "The rows deleted" : collection ? "The rows" : "The row");
        if (result != null) {
            json.propertyName("content");
            content(json, result, collection);
        }
        json.endObject();
        json.propertyName("400");
        json.startObject();
        json.property("description", "The request is not valid");
        json.endObject();
        json.endObject();
        json.endObject();
    }

    /**
     * Writes one parameter object; path parameters are marked required, offset and limit are typed
     * integer, and every other name is a string.
     */
    private static void parameter(JSONWriter json, String name, String in) {
        json.startObject();
        json.property("name", name);
        json.property("in", in);
        if (in.equals("path")) {
            json.propertyName("required");
            json.value(true);
        }
        json.propertyName("schema");
        json.startObject();
        json.property("type", name.equals("offset") || name.equals("limit") ? "integer" : "string");
        json.endObject();
        json.endObject();
    }

    /**
     * Writes a content map with one application/json schema: for a collection, an object whose
     * items array refers to the row schema beside a boolean hasMore; otherwise the reference
     * itself.
     */
    private static void content(JSONWriter json, String item, boolean collection) {
        json.startObject();
        json.propertyName("application/json");
        json.startObject();
        json.propertyName("schema");
        json.startObject();
        if (collection) {
            json.property("type", "object");
            json.propertyName("properties");
            json.startObject();
            json.propertyName("items");
            json.startObject();
            json.property("type", "array");
            json.propertyName("items");
            json.startObject();
            json.property("$ref", item);
            json.endObject();
            json.endObject();
            json.propertyName("hasMore");
            json.startObject();
            json.property("type", "boolean");
            json.endObject();
            json.endObject();
        } else {
            json.property("$ref", item);
        }
        json.endObject();
        json.endObject();
        json.endObject();
    }
}
