package oracle.dbtools.extension.apex.core.apexlang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * Reading and writing deployment JSON by dotted paths.
 */
class APEXLangDeploymentFileTest {

    @Test
    void dottedPathsReadAndReplaceValuesKeepingTheOthers() throws Exception {
        // The JSON is passed as text, so the test needs no file at default.json.
        APEXLangDeploymentFile file = new APEXLangDeploymentFile(Path.of("default.json"),
                "{\"app\": {\"id\": 100, \"name\": \"Demo\"}, \"workspace\": {\"name\": \"DEV\"}}");
        file.setData("app.id", new BigDecimal(200));
        file.setData("application.schema", "HR");
        // "app" names an object, not a string, so there is no string to return.
        assertNull(file.getString("app"));
        assertEquals("DEV", file.getString("workspace.name"));
        // The replaced "id" moves to the end of its object, and its parent "app" moves after
        // "workspace". The new "application" path comes last, indented two spaces, with a final
        // newline.
        assertEquals("{\n  \"workspace\": {\n    \"name\": \"DEV\"\n  },\n  \"app\": {\n    \"name\": \"Demo\",\n"
                + "    \"id\": 200\n  },\n  \"application\": {\n    \"schema\": \"HR\"\n  }\n}\n", file.toString());
    }
}
