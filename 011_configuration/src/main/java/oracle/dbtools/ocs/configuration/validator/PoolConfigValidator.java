/*
 * Validates a single pool configuration and returns every failure as a message. The route value
 * and connection id are required. The JWT profile fields must be set together, and pool sizes must
 * be non-negative. Advanced properties go to the inherited check. The two-argument overload runs
 * these checks first, then adds a rule that depends on the global metadata source.
 */
package oracle.dbtools.ocs.configuration.validator;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.ocs.configuration.ConfigEnums;
import oracle.dbtools.ocs.configuration.GlobalConfig;
import oracle.dbtools.ocs.configuration.PoolConfig;

public class PoolConfigValidator extends BaseConfigValidator<PoolConfig> implements ConfigValidator<PoolConfig> {
    @Override
    public List<String> validate(PoolConfig config) {
        List<String> errors = new ArrayList<>();
        // Unlike the other helpers, this one reports a null value as an error.
        CommonValidationHelper.validateRouteValue(errors, "poolRouteValue", config.getPoolRouteValue());
        String databaseToolsConnectionId = config.getDatabaseToolsConnectionId();
        if(databaseToolsConnectionId == null || databaseToolsConnectionId.isBlank()){
            errors.add("databaseToolsConnectionId cannot be null or empty");
        }
        String jwtProfileRoleClaimName = config.getJwtProfileRoleClaimName();
        String jwtProfileIssuer = config.getJwtProfileIssuer();
        String jwtprofileJwkUrl = config.getJwtProfileJwkUrl();
        String jwtProfileAudience = config.getJwtProfileAudience();

        // Setting a role claim name requires all three other profile fields, matching the
        // completeness rule getJwtType applies to auto-API specs.
        if(jwtProfileRoleClaimName != null && (jwtprofileJwkUrl == null || jwtProfileIssuer ==null|| jwtProfileAudience ==null)){
            errors.add(String.format("%s , %s ,  %s cannot be null or empty", "jwtProfileJwkUrl", "jwtProfileIssuer", "jwtProfileAudience"));
        }
        // A JWK URL requires an issuer and an audience. The URI constructor checks only syntax and
        // does not resolve the URL.
        if(jwtprofileJwkUrl != null){
            if(jwtProfileIssuer == null || jwtProfileAudience == null){
                errors.add(String.format("%s ,  %s cannot be null or empty", "jwtProfileIssuer", "jwtProfileAudience"));
            }
            try {
                new URI(jwtprofileJwkUrl);
            } catch(URISyntaxException e) {
                errors.add(String.format("%s is invalid url", "jwtProfileJwkUrl"));
            }
        }
        // The rules overlap. A URL and issuer without an audience produce messages from both this
        // block and the URL block. An audience alone produces no JWT error at all.
        if(jwtProfileIssuer != null){
            if(jwtprofileJwkUrl == null || jwtProfileAudience == null) {
                errors.add(String.format("%s ,  %s cannot be null or empty", "jwtProfileJwkUrl", "jwtProfileAudience"));
            }
        }
        // Each size is checked alone, so the relation between min, initial and max is not
        // compared.
        CommonValidationHelper.checkGreaterThanOrEqualToZero(errors, "minPoolSize", config.getMinPoolSize());
        CommonValidationHelper.checkGreaterThanOrEqualToZero(errors, "maxPoolSize", config.getMaxPoolSize());
        CommonValidationHelper.checkGreaterThanOrEqualToZero(errors, "initialPoolSize", config.getInitialPoolSize());
        validateAdvancedPropertiesListOfValues(config.getAdvancedProperties(), errors);
        return errors;
    }

    public List<String> validate(PoolConfig config, GlobalConfig globalConfig) {
        List<String> errors = validate(config);
        // Without a global config, only the standalone checks above are returned.
        if (config == null || globalConfig == null) return errors;
        ConfigEnums.MetaDataSource metadataSource = globalConfig.getMetadataSource();
        // For example, a CLOUD metadata source with databaseActionsStatus ENABLED adds one error.
        // A DISABLED status or any other source passes.
        if (metadataSource == ConfigEnums.MetaDataSource.CLOUD
                && config.getDatabaseActionsStatus() == ConfigEnums.Action.ENABLED) {
            errors.add(String.format("%s is not supported when %s is %s", "databaseActionsStatus", "metadataSource", ConfigEnums.MetaDataSource.CLOUD));
        }
        return errors;
    }
}
