/*
 * Checks OrdsConfigurationFactory's validation of a cloud configuration in JSON, as a whole and
 * part by part: global settings, a pool, an AutoApiSpec and an ApiSpec whose content is an OpenAPI
 * YAML document. Each case compares the exact list of error messages, so their text and order are
 * part of what is tested. Pool and spec validators can take the enclosing global or pool JSON as a
 * second argument. Some checks depend on it, such as databaseActionsStatus against metadataSource,
 * or securitySchemes against the pool's JWT profile.
 */
package oracle.dbtools.ocs.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class OrdsConfigurationFactoryTest {
    /** An OpenAPI document (YAML) serving GET /emps of a base path from a query */
    static String openApi(String basePath) {
        // The \\n pairs stay as a backslash and n in the Java string, so that once embedded as a
        // JSON string value, the JSON parser turns them into the YAML's newlines; the servers url
        // carries the base path that the collision checks compare.
        return "openapi: 3.0.3\\ninfo: {title: t, version: '1'}\\nservers: [{url: " + basePath + "}]\\n"
                + "paths:\\n  /emps:\\n    get:\\n      x-dbtools-operation: {sourceType: json/query, source: select * from emp}\\n"
                + "      responses: {'200': {description: ok}}\\n";
    }

    /**
     * A valid pool used as a fixture: its advanced property value is a number, which is kept as
     * text, and its two ApiSpecs use different base paths, /api and /v2.
     */
    static final String POOL = "{\"poolRouteValue\":\"hr\",\"databaseToolsConnectionId\":\"ocid1.databasetoolsconnection.oc1..hr\","
            + "\"maxPoolSize\":10,\"advancedProperties\":{\"jdbc.InactivityTimeout\":1800},"
            + "\"autoApiSpecs\":[{\"databaseObjectName\":\"DEPT\"}],"
            + "\"apiSpecs\":[{\"key\":\"a\",\"content\":\"" + openApi("/api") + "\"},{\"key\":\"b\",\"content\":\"" + openApi("/v2") + "\"}]}";

    @Test
    void ordsConfiguration() {
        // poolRoute is written in lower case and read back as HEADER below, since enum values are
        // accepted in any case; routing by header needs poolRoutingHeader, which is present.
        String valid = "{\"global\":{\"httpPort\":8080,\"poolRoute\":\"header\",\"poolRoutingHeader\":\"x-pool\"},\"pools\":[" + POOL
                + ",{\"poolRouteValue\":\"sales-eu.1\",\"databaseToolsConnectionId\":\"ocid1.databasetoolsconnection.oc1..sales\"}]}";
        ValidationResult result = OrdsConfigurationFactory.createOrdsConfiguration(valid, true);
        assertEquals(List.of(), result.getErrors());
        OrdsConfig config = (OrdsConfig) result.getConfig();
        assertEquals(ConfigEnums.PoolRoute.HEADER, config.getGlobal().getPoolRoute());
        // The factory parses each ApiSpec's content into a model, so the first spec's model
        // carries the server url /api.
        assertEquals("/api", config.getPools().get(0).getApiSpecs().get(0).getOpenAPI().getServers().get(0).getUrl());

        // An empty pool in a document without global gives three errors: the missing global first,
        // then the pool's two missing fields.
        assertEquals(List.of("global must be present", "Invalid value for poolRouteValue. It cannot be null",
                "databaseToolsConnectionId cannot be null or empty"),
                OrdsConfigurationFactory.validateOrdsConfiguration("{\"pools\":[{}]}"));
        // cookie is no PoolRoute value, so the error names the setting by its JSON path.
        assertEquals(List.of("Invalid value for: global/poolRoute"),
                OrdsConfigurationFactory.validateOrdsConfiguration("{\"global\":{\"poolRoute\":\"cookie\"}}"));
        // An unknown member such as httpPorts is refused by name with its path.
        assertEquals(List.of("Unrecognized setting: global/httpPorts"),
                OrdsConfigurationFactory.validateOrdsConfiguration("{\"global\":{\"httpPorts\":8080}}"));
    }

    @Test
    void globalConfiguration() {
        // Enum values in mixed or lower case are accepted, and 30s is a valid duration.
        assertEquals(List.of(), OrdsConfigurationFactory.validateGlobalConfiguration(
                "{\"httpsPort\":8443,\"configRefreshInterval\":\"30s\",\"metadataSource\":\"Cloud\",\"databaseApiStatus\":\"enabled\"}"));
        // Four independent errors are all reported, in order: a negative port, HEADER routing with
        // no header name, the duration 1h30m, which is refused, and an advanced property whose
        // value is an array. The array was deserialized as null, so BaseConfigValidator reports
        // it.
        assertEquals(List.of("httpPort must be equal and greater than 0.", "The poolRoutingHeader cannot be null",
                "Syntactically incorrect time duration value for configRefreshInterval",
                "Invalid value for advancedProperties.jdbc.MaxLimit"),
                OrdsConfigurationFactory.validateGlobalConfiguration("{\"httpPort\":-1,\"poolRoute\":\"HEADER\","
                        + "\"configRefreshInterval\":\"1h30m\",\"advancedProperties\":{\"jdbc.MaxLimit\":[1]}}"));
        // A header name containing a space is refused.
        assertEquals(List.of("The poolRoutingHeader is not valid: x pool"),
                OrdsConfigurationFactory.validateGlobalConfiguration("{\"poolRoute\":\"HEADER\",\"poolRoutingHeader\":\"x pool\"}"));
    }

    @Test
    void poolConfiguration() {
        assertEquals(List.of(), OrdsConfigurationFactory.validatePoolConfiguration(POOL));
        // Validated against a global part with metadataSource CLOUD, four problems each give one
        // error: a slash in the route value, a JWK URL without issuer and audience, a negative
        // minPoolSize, and Database Actions enabled under cloud metadata.
        assertEquals(List.of("Invalid value hr/1 for poolRouteValue.", "jwtProfileIssuer ,  jwtProfileAudience cannot be null or empty",
                "minPoolSize must be equal and greater than 0.",
                "databaseActionsStatus is not supported when metadataSource is CLOUD"),
                OrdsConfigurationFactory.validatePoolConfiguration("{\"poolRouteValue\":\"hr/1\",\"databaseToolsConnectionId\":\"x\","
                        + "\"jwtProfileJwkUrl\":\"https://idp/jwks\",\"minPoolSize\":-1,\"databaseActionsStatus\":\"ENABLED\"}",
                        "{\"metadataSource\":\"CLOUD\"}"));
    }

    @Test
    void autoApiSpecConfiguration() {
        // A pool whose JWT profile names a role claim, so an AutoApiSpec with roles and BEARER is
        // accepted.
        String rolePool = "{\"jwtProfileJwkUrl\":\"https://idp/jwks\",\"jwtProfileIssuer\":\"i\",\"jwtProfileAudience\":\"a\",\"jwtProfileRoleClaimName\":\"r\"}";
        assertEquals(List.of(), OrdsConfigurationFactory.validateAutoSpecConfiguration(
                "{\"alias\":\"emp\",\"roles\":[\"hr\"],\"securitySchemes\":[\"bearer\"]}", rolePool));
        // An alias starting with a digit, roles together with a scope, and a scope under this
        // role-claim profile each fail.
        assertEquals(List.of("Invalid value 1emp for alias.", "Roles and Scope cannot be present at the same time",
                "scope: scope is not supported for this pool JWT profile"),
                OrdsConfigurationFactory.validateAutoSpecConfiguration(
                        "{\"alias\":\"1emp\",\"roles\":[\"hr\"],\"scope\":\"s\",\"securitySchemes\":[\"BEARER\"]}", rolePool));
        // With no JWT profile in the pool, BEARER is refused.
        assertEquals(List.of("securitySchemes: BEARER is not supported for this pool JWT profile"),
                OrdsConfigurationFactory.validateAutoSpecConfiguration("{\"securitySchemes\":[\"BEARER\"]}", "{}"));
    }

    @Test
    void apiSpecConfiguration() {
        assertEquals(List.of(), OrdsConfigurationFactory.validateApiSpecConfiguration("{\"key\":\"a\",\"content\":\"" + openApi("/api") + "\"}", POOL));
        // A spec that breaks several rules at once: an absolute server url, a path without a
        // leading slash, a HEAD operation, and a put whose operation has an unsupported
        // sourceType, no source and a parameter without parameterType.
        String bad = "openapi: 3.0.3\\ninfo: {title: t, version: '1'}\\nservers: [{url: 'https://h/x'}]\\n"
                + "paths:\\n  emps:\\n    head: {responses: {'200': {description: ok}}}\\n"
                + "    put:\\n      x-dbtools-operation: {sourceType: sql, mimesAllowed: text/csv, parameters: [{name: id, sourceType: URI, accessMethod: IN}]}\\n"
                + "      responses: {'200': {description: ok}}\\n";
        List<String> errors = OrdsConfigurationFactory.validateApiSpecConfiguration("{\"key\":\"c\",\"content\":\"" + bad + "\"}", POOL);
        // The path without a leading slash is reported twice, once by a paths check and once with
        // its full apiSpec location.
        assertEquals(List.of("paths. Resource emps should start with /",
                "apiSpec.servers[0].url: url must be a relative path starting with '/' and must not contain a scheme/host",
                "apiSpec.paths[emps]: path key must start with '/'",
                "apiSpec.paths[emps].head: HEAD is not supported",
                "apiSpec.paths[emps].put.x-dbtools-operation.sourceType: unsupported sourceType 'sql'",
                "apiSpec.paths[emps].put.x-dbtools-operation.source: source must be present and non-empty",
                "apiSpec.paths[emps].put.x-dbtools-operation.parameters[0].parameterType: parameterType must be present"), errors);
    }

    @Test
    void basePathsOfAPoolDoNotCollide() {
        // The AutoApiSpec alias api gives the base path /api/, which collides with the first
        // ApiSpec. /v2 and /v2/ are compared with a trailing slash, so the third spec is reported
        // as the duplicate.
        String pool = "{\"poolRouteValue\":\"hr\",\"databaseToolsConnectionId\":\"x\",\"autoApiSpecs\":[{\"alias\":\"api\"}],"
                + "\"apiSpecs\":[{\"key\":\"a\",\"content\":\"" + openApi("/api") + "\"},{\"key\":\"b\",\"content\":\"" + openApi("/v2") + "\"},"
                + "{\"key\":\"c\",\"content\":\"" + openApi("/v2/") + "\"}]}";
        assertEquals(List.of("apiSpecs[0].servers: base path '/api/' collides with an AutoApiSpec base path",
                "apiSpecs[2].servers: base path '/v2/' is not unique within the pool"),
                OrdsConfigurationFactory.validatePoolConfiguration(pool));
    }

    @Test
    void swaggerTwoDocumentsAreRefused() {
        // A Swagger 2 document has no openapi attribute, so the attribute error is followed by a
        // parse failure.
        List<String> errors = OrdsConfigurationFactory.validateApiSpecConfiguration(
                "{\"content\":\"swagger: '2.0'\\ninfo: {title: t, version: '1'}\\npaths: {}\"}");
        assertEquals(List.of("attribute openapi is missing", "Failed to parse OpenAPI file."), errors);
    }
}
