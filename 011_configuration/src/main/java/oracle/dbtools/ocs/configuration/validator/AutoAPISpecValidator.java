/*
 * Validates auto-API spec entries and returns error messages as a list instead of throwing. The
 * pool-level overload walks the pool's spec list and adds an "autoApiSpecs[i]." prefix to each
 * error from a spec. The per-spec check tests alias syntax and whether roles and scope are both
 * set. When a pool is supplied and the spec lists BEARER, it also checks the spec against the
 * pool's JWT profile type, which getJwtType derives from the pool's JWT fields.
 */
package oracle.dbtools.ocs.configuration.validator;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.ocs.configuration.AutoApiSpec;
import oracle.dbtools.ocs.configuration.ConfigEnums;
import oracle.dbtools.ocs.configuration.PoolConfig;

public class AutoAPISpecValidator implements ConfigValidator<AutoApiSpec> {
    @Override
    public List<String> validate(AutoApiSpec config) { return validate(config, null); }

    public List<String> validate(PoolConfig poolConfig) {
        List<String> errors = new ArrayList<>();
        // A null pool, a null spec list or an empty spec list each give an empty error list.
        if (poolConfig == null || poolConfig.getAutoApiSpecs() == null || poolConfig.getAutoApiSpecs().isEmpty())
            return errors;
        List<AutoApiSpec> autoApiSpecs = poolConfig.getAutoApiSpecs();
        for (int i = 0; i < autoApiSpecs.size(); i++) {
            AutoApiSpec autoApiSpec = autoApiSpecs.get(i);
            List<String> specErrors = validate(autoApiSpec, poolConfig);
            if (!specErrors.isEmpty()) {
                // For example, an alias error on the second spec becomes "autoApiSpecs[1].Invalid
                // value ... for alias.".
                String ctx = "autoApiSpecs[" + i + "]";
                for (String error : specErrors) errors.add(ctx + "." + error);
            }
        }
        return errors;
    }

    public List<String> validate(AutoApiSpec config, PoolConfig poolConfig) {
        List<String> errors = new ArrayList<>();
        if (config == null) return errors;
        CommonValidationHelper.validateAlphaNumericUnderscore(errors, "alias", config.getAlias());
        List<ConfigEnums.AuthType> securitySchemes = config.getSecuritySchemes();
        // Scope counts as present here whenever it is non-null, so a blank scope combined with
        // roles still triggers this error, although hasScope below treats a blank scope as absent.
        if (!isEmpty(config.getRoles()) && !(config.getScope() == null)){
            errors.add("Roles and Scope cannot be present at the same time");
        }
        boolean hasBearer = securitySchemes != null && securitySchemes.contains(ConfigEnums.AuthType.BEARER);
        boolean hasScope = config.getScope() != null && !config.getScope().isBlank();
        boolean hasRoles = !isEmpty(config.getRoles());
        if (poolConfig == null) return errors;

            if (hasBearer) {
                JwtType jwtType = getJwtType(poolConfig);
                // The else-if chain adds at most one JWT error per spec. For example, a ROLE
                // profile with scope "read" reports only the scope error.
                if (jwtType == JwtType.NONE) {
                    errors.add("securitySchemes: BEARER is not supported for this pool JWT profile");
                } else if (jwtType == JwtType.SCOPE && hasRoles) {
                    errors.add("roles: roles are not supported for this pool JWT profile");
                } else if (jwtType == JwtType.ROLE && hasScope) {
                    errors.add("scope: scope is not supported for this pool JWT profile");
                }
            }
        return errors;
    }
    private enum JwtType { NONE, SCOPE, ROLE }
    // A complete JWT profile is scope based unless a role claim name is configured
    private static JwtType getJwtType(PoolConfig config) {
        if (config == null) return JwtType.NONE;
        // If any of the three fields is missing, the result is NONE even when a role claim name is
        // set.
        if (config.getJwtProfileAudience() == null || config.getJwtProfileIssuer() == null || config.getJwtProfileJwkUrl() == null) return JwtType.NONE;
        return config.getJwtProfileRoleClaimName() == null ? JwtType.SCOPE : JwtType.ROLE;
    }
}
