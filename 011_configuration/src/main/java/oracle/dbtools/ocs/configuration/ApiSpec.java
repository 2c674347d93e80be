package oracle.dbtools.ocs.configuration;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.v3.oas.models.OpenAPI;

/**
 * A REST API of a pool, given as an OpenAPI 3 document (JSON or YAML text); the factory parses the
 * content into its OpenAPI model.
 */
public class ApiSpec {
    /**
     * The raw JSON or YAML text, kept alongside its parsed model.
     */
    private String content;
    private String displayName;
    private String key;
    /**
     * Neither read from nor written to JSON (see the JsonIgnore accessors); null until content is
     * parsed.
     */
    private OpenAPI openAPI;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @JsonIgnore
    public OpenAPI getOpenAPI() {
        return openAPI;
    }

    @JsonIgnore
    public void setOpenAPI(OpenAPI openAPI) {
        this.openAPI = openAPI;
    }
}
