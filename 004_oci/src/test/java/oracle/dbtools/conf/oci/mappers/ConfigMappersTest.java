/*
 * Checks that GlobalConfigMapper and PoolConfigMapper turn cloud configuration parts into the
 * expected settings, each compared as a full name-to-value map so that a missing or extra setting
 * fails. Each test also maps a sparse part to show which settings appear only when their inputs
 * are present.
 */
package oracle.dbtools.conf.oci.mappers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.ocs.configuration.GlobalConfig;
import oracle.dbtools.ocs.configuration.OrdsConfigurationFactory;
import oracle.dbtools.ocs.configuration.PoolConfig;

class ConfigMappersTest {

    /**
     * Builds the configuration and copies every name and its value into an ordinary map, so Map
     * equality can compare it regardless of order.
     */
    static Map<String, String> settings(ConfigurationMap.Builder builder) {
        ConfigurationMap map = builder.build();
        Map<String, String> settings = new LinkedHashMap<>();
        map.forEach(name -> settings.put(name, map.get(name)));
        return settings;
    }

    @Test
    void globalSettings() {
        // httpPort 8080 is overridden by the advanced property standalone.http.port 9090, and
        // poolRoutingHeader is blank.
        GlobalConfig global = (GlobalConfig) OrdsConfigurationFactory.createGlobalConfiguration("{\"httpPort\":8080,"
                + "\"httpsPort\":8443,\"certificateBundle\":{\"certificatePublic\":{\"path\":\"/c/cert.pem\"},"
                + "\"certificateKey\":{\"path\":\"/c/key.pem\"}},\"documentRoot\":\"/www\",\"databaseApiStatus\":\"DISABLED\","
                + "\"metadataSource\":\"cloud\",\"configRefreshInterval\":\"5m\",\"poolRoutingHeader\":\" \","
                + "\"advancedProperties\":{\"standalone.http.port\":9090,\"debug.printDebugToScreen\":true}}", false).getConfig();
        // Advanced numbers and booleans become strings, DISABLED gives database.api.enabled false,
        // metadataSource is upper-cased, and documentRoot fills both doc.root and static.path.
        // With no poolRoute and a blank header, the path-prefix mapping is on and no header
        // setting appears.
        assertEquals(Map.ofEntries(Map.entry("security.externalMappingPathPrefix", "true"),
                Map.entry("database.api.enabled", "false"), Map.entry("standalone.http.port", "9090"),
                Map.entry("standalone.https.port", "8443"), Map.entry("standalone.https.cert", "/c/cert.pem"),
                Map.entry("standalone.https.cert.key", "/c/key.pem"), Map.entry("metadataSource", "CLOUD"),
                Map.entry("configRefreshInterval", "5m"), Map.entry("standalone.doc.root", "/www"),
                Map.entry("standalone.static.path", "/www"), Map.entry("debug.printDebugToScreen", "true")),
                settings(new GlobalConfigMapper().map(global)));

        GlobalConfig byHeader = (GlobalConfig) OrdsConfigurationFactory
                .createGlobalConfiguration("{\"poolRoute\":\"HEADER\",\"poolRoutingHeader\":\"X-Pool\"}", false).getConfig();
        // Routing by header yields only the header setting, and no path-prefix setting.
        assertEquals(Map.of("security.externalHostMappingHeader", "X-Pool"), settings(new GlobalConfigMapper().map(byHeader)));
    }

    @Test
    void poolSettings() {
        // maxPoolSize 10 is overridden by the advanced jdbc.MaxLimit 20; the status values are
        // lower case here.
        PoolConfig pool = (PoolConfig) OrdsConfigurationFactory.createPoolConfiguration("{\"poolRouteValue\":\"hr\","
                + "\"databaseToolsConnectionId\":\"ocid1.databasetoolsconnection.oc1..hr\",\"minPoolSize\":1,\"maxPoolSize\":10,"
                + "\"initialPoolSize\":2,\"databaseActionsStatus\":\"enabled\",\"restEnabledSqlStatus\":\"disabled\","
                + "\"jwtProfileJwkUrl\":\"https://idp/jwks\",\"jwtProfileIssuer\":\"https://idp\",\"jwtProfileAudience\":\"hr\","
                + "\"advancedProperties\":{\"jdbc.MaxLimit\":20}}", false).getConfig();
        // Lower-case enabled and disabled still map to true and false, the connection OCID adds
        // db.connectionType, and issuer, audience and JWK URL together add the pool JWT mode.
        assertEquals(Map.ofEntries(Map.entry("feature.sdw", "true"), Map.entry("restEnabledSql.active", "false"),
                Map.entry("db.connectionType", "databaseToolsConnection"),
                Map.entry("db.databaseToolsConnection", "ocid1.databasetoolsconnection.oc1..hr"),
                Map.entry("jdbc.MaxLimit", "20"), Map.entry("jdbc.MinLimit", "1"), Map.entry("jdbc.InitialLimit", "2"),
                Map.entry("security.jwt.profile.jwk.url", "https://idp/jwks"),
                Map.entry("security.jwt.profile.issuer", "https://idp"), Map.entry("security.jwt.profile.audience", "hr"),
                Map.entry("security.jwt.profile.mode", "pool"), Map.entry("poolRouteValue", "hr")),
                settings(new PoolConfigMapper().map(pool)));

        PoolConfig partialJwt = (PoolConfig) OrdsConfigurationFactory.createPoolConfiguration(
                "{\"jwtProfileJwkUrl\":\"https://idp/jwks\"}", false).getConfig();
        // A JWK URL alone adds no JWT mode, and without a route value or connection OCID no db or
        // poolRouteValue setting appears.
        assertEquals(Map.of("security.jwt.profile.jwk.url", "https://idp/jwks"), settings(new PoolConfigMapper().map(partialJwt)));
    }
}
