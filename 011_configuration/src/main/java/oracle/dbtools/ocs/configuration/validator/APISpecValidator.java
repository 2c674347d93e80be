/*
 * Checks parsed OpenAPI 3.x documents against the rules of a database REST configuration and
 * returns readable error strings. Each error is prefixed by a dotted context such as
 * apiSpecs[0].paths[/emp].get.security[1], and an empty list means nothing was found. The three
 * public entry points differ only in how much pool information they supply: one spec alone, one
 * spec against a pool, or every spec in a pool. The pool-aware entry points build a PoolContext
 * holding the pool's JWT mode, the base paths claimed by AutoApiSpec aliases, and a growing set of
 * base paths already taken by ApiSpecs. validateApiSpec then walks servers, root security, each
 * path item and its operations, etag extensions and root properties, appending to one shared error
 * list rather than throwing.
 */
package oracle.dbtools.ocs.configuration.validator;

import io.swagger.v3.oas.models.Components;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.Paths;
import io.swagger.v3.oas.models.security.OAuthFlow;
import io.swagger.v3.oas.models.security.OAuthFlows;
import io.swagger.v3.oas.models.security.SecurityRequirement;
import io.swagger.v3.oas.models.security.SecurityScheme;
import io.swagger.v3.oas.models.servers.Server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.ocs.configuration.ApiSpec;
import oracle.dbtools.ocs.configuration.AutoApiSpec;
import oracle.dbtools.ocs.configuration.PoolConfig;

/**
 * Holds no state beyond its constant sets, so one instance can serve many calls; per-call state
 * lives in the error list and the PoolContext passed down.
 */
public class APISpecValidator implements ConfigValidator<ApiSpec> {

    /**
     * Pool JWT mode derived by getJwtType: NONE when the pool lacks a complete JWT profile, ROLE
     * when it also names a role claim, SCOPE otherwise.
     */
    private enum JwtType { NONE, SCOPE, ROLE }
    /**
     * Kind of security scheme as classified by resolveSchemeType; the ROLE_ and SCOPE_ prefixes
     * tie each kind to the JwtType under which isSchemeAllowedInPool accepts it.
     */
    private enum SchemeType { BASIC, ROLE_BEARER, SCOPE_OAUTH2, SCOPE_OPENID, UNSUPPORTED }

    /**
     * reservedBasePaths is only read, while usedBasePaths grows as each spec is checked, so
     * sharing one instance across a loop detects duplicates between specs. A null PoolContext
     * means standalone validation, with no base path or JWT compatibility checks.
     */
    private record PoolContext(JwtType jwtType, Set<String> reservedBasePaths, Set<String> usedBasePaths) {}

    /**
     * Compared with an exact, case-sensitive lookup, unlike the parameter sets below.
     */
    private static final Set<String> SUPPORTED_SOURCE_TYPES = Set.of(
            "collection_feed",
            "collection_item",
            "media",
            "plsql",
            "query",
            "csv_query",
            "query_one_row",
            "feed",
            "mle_javascript",
            "json/collection",
            "json/item",
            "resource/lob",
            "plsql/block",
            "json/query",
            "csv/query",
            "json/query;type=single",
            "json/query;type=feed",
            "mle/javascript"
    );

    /**
     * Matched exactly, so 'hash' is rejected as an httpEntityTagType.
     */
    private static final Set<String> ETAG_TYPES = Set.of("HASH", "QUERY", "NONE");
    /**
     * These three sets are matched through enumContainsIgnoreCase, so values such as 'in' or
     * 'Header' pass.
     */
    private static final Set<String> PARAM_ACCESS_METHODS = Set.of("IN", "OUT", "INOUT");
    private static final Set<String> PARAM_SOURCE_TYPES = Set.of("HEADER", "RESPONSE", "URI");
    private static final Set<String> PARAM_TYPES = Set.of("STRING", "INT", "DOUBLE", "BOOLEAN", "LONG", "TIMESTAMP", "RESULTSET");
    /**
     * Matched exactly against the published property, so lower-case values fail.
     */
    private static final Set<String> PUBLISHED_VALUES = Set.of("PUBLISHED", "NOT_PUBLISHED");

    @Override
    public List<String> validate(ApiSpec config) {
        List<String> errors = new ArrayList<>();
        // Standalone mode: a null spec or one without a parsed model yields no errors here,
        // whereas the pool-aware overload reports a null spec.
        if (config == null) {
            return errors;
        }
        OpenAPI openAPI = config.getOpenAPI();
        if (openAPI == null) {
            return errors;
        }
        // Passing a null PoolContext skips base path uniqueness and JWT profile checks, leaving
        // only the spec's own rules.
        validateApiSpec(config, null, errors);
        return errors;
    }

    public List<String> validate(ApiSpec apiSpec, PoolConfig poolConfig) {
        List<String> errors = new ArrayList<>();
        if (apiSpec == null) {
            errors.add("apiSpec: ApiSpec must not be null");
            return errors;
        }
        OpenAPI openAPI = apiSpec.getOpenAPI();
        // A missing parsed model is not reported on this route, although validateApiSpec would
        // report it as a parse failure.
        if (openAPI == null) {
            return errors;
        }
        JwtType jwtType = getJwtType(poolConfig);
        Set<String> reservedBasePaths = new HashSet<>();
        // Each AutoApiSpec claims '/alias/'. For example, an object named EMP with no alias
        // reserves '/emp/', so an ApiSpec whose server url is '/emp' or '/emp/' is later rejected.
        if (poolConfig != null && poolConfig.getAutoApiSpecs() != null) {
            for (AutoApiSpec autoSpec : poolConfig.getAutoApiSpecs()) {
                String alias = inferAutoApiSpecAlias(autoSpec);
                if (alias != null && !alias.isBlank()) {
                    reservedBasePaths.add(normalizeBasePath("/" + alias + "/"));
                }
            }
        }
        Set<String> usedBasePaths = new HashSet<>();
        if (poolConfig != null && poolConfig.getApiSpecs() != null) {
            for (ApiSpec other : poolConfig.getApiSpecs()) {
                // Skip the apiSpec being validated when it is already part of the pool.
                if (isSelfInPool(apiSpec, other)) {
                    continue;
                }
                // Pool entries with invalid servers yield null and claim nothing; entries without
                // servers claim the root path "".
                String basePath = extractNormalizedBasePath(other == null ? null : other.getOpenAPI());
                if (basePath != null) {
                    usedBasePaths.add(basePath);
                }
            }
        }
        // The spec's own base path is added to this local usedBasePaths set, which is then
        // discarded, so the pool itself is not changed.
        validateApiSpec(apiSpec, new PoolContext(jwtType, reservedBasePaths, usedBasePaths), errors);
        return errors;
    }

    public List<String> validate(PoolConfig poolConfig) {
        List<String> errors = new ArrayList<>();
        // An absent or empty spec list produces no errors, even when AutoApiSpecs are configured.
        if (poolConfig == null || poolConfig.getApiSpecs() == null || poolConfig.getApiSpecs().isEmpty()) {
            return errors;
        }
        JwtType jwtType = getJwtType(poolConfig);
        Set<String> reservedBasePaths = new HashSet<>();
        if (poolConfig.getAutoApiSpecs() != null) {
            for (AutoApiSpec autoSpec : poolConfig.getAutoApiSpecs()) {
                String alias = inferAutoApiSpecAlias(autoSpec);
                if (alias != null && !alias.isBlank()) {
                    reservedBasePaths.add(normalizeBasePath("/" + alias + "/"));
                }
            }
        }
        // Shared by every iteration: the first spec to claim a base path wins. A later spec with
        // the same normalized path gets the 'not unique' error under its own index; for example,
        // '/hr' in apiSpecs[0] and '/hr/' in apiSpecs[2] report at apiSpecs[2].servers.
        Set<String> usedBasePaths = new HashSet<>();
        List<ApiSpec> apiSpecs = poolConfig.getApiSpecs();
        for (int i = 0; i < apiSpecs.size(); i++) {
            ApiSpec apiSpec = apiSpecs.get(i);
            String ctx = "apiSpecs[" + i + "]";
            // A new record is built each time, but it wraps the same two sets, so base path state
            // carries across the loop.
            validateApiSpec(apiSpec, new PoolContext(jwtType, reservedBasePaths, usedBasePaths), errors, ctx);
        }
        return errors;
    }

    private void validateApiSpec(ApiSpec apiSpec, PoolContext poolContext, List<String> errors) {
        // Default context prefix used by both single-spec entry points.
        validateApiSpec(apiSpec, poolContext, errors, "apiSpec");
    }

    private void validateApiSpec(ApiSpec apiSpec, PoolContext poolContext, List<String> errors, String ctx) {
        if (apiSpec == null) {
            errors.add(ctx + ": ApiSpec must not be null");
            return;
        }
        OpenAPI openAPI = apiSpec.getOpenAPI();
        if (openAPI == null) {
            errors.add(ctx + ".content: Failed to parse OpenAPI content");
            return;
        }

        // A missing or non-3.x version stops validation of this spec, so no servers, paths or
        // security errors are reported for it.
        String openapiVersion = openAPI.getOpenapi();
        if (openapiVersion == null || openapiVersion.isBlank()) {
            errors.add(ctx + ".openapi: openapi field must be present and non-empty");
            return;
        }
        if (!openapiVersion.startsWith("3.")) {
            errors.add(ctx + ".openapi: openapi field must specify an OpenAPI 3.x version");
            return;
        }

        // Runs before the paths check, so in pool mode the base path is recorded even when the
        // spec later fails for empty paths.
        validateServersAndBasePath(openAPI, ctx, poolContext, errors);

        Paths paths = openAPI.getPaths();
        // Returning here also skips the root security and x-dbtools-properties checks.
        if (paths == null || paths.isEmpty()) {
            errors.add(ctx + ".paths: paths must be present and contain at least one entry");
            return;
        }

        // Root-level security is checked once here, and each operation's own security list is
        // checked separately in validateOperation; neither list is required.
        validateSecurity(openAPI.getSecurity(), openAPI, poolContext, ctx + ".security", errors);

        // The key is validated before the item is looked at, so a bad key and a null item are both
        // reported for the same entry.
        paths.forEach((pathKey, pathItem) -> {
            String pathCtx = ctx + ".paths[" + pathKey + "]";
            validatePathKey(pathKey, pathCtx, errors);
            if (pathItem == null) {
                errors.add(pathCtx + ": PathItem must not be null");
                return;
            }
            // These methods are reported but do not count toward the supported-operation check
            // below.
            if (pathItem.getOptions() != null) {
                errors.add(pathCtx + ".options: OPTIONS is not supported");
            }
            if (pathItem.getHead() != null) {
                errors.add(pathCtx + ".head: HEAD is not supported");
            }
            if (pathItem.getTrace() != null) {
                errors.add(pathCtx + ".trace: TRACE is not supported");
            }

            // Each call runs whatever the earlier results were, because it is the right operand of
            // |=, so all five methods are validated. validateOperation returns true for any
            // non-null operation even when it found errors, so this flag tracks presence, not
            // validity.
            boolean hasSupportedOperation = false;
            hasSupportedOperation |= validateOperation(pathItem.getGet(), PathItem.HttpMethod.GET, openAPI, poolContext, pathCtx, errors);
            hasSupportedOperation |= validateOperation(pathItem.getPost(), PathItem.HttpMethod.POST, openAPI, poolContext, pathCtx, errors);
            hasSupportedOperation |= validateOperation(pathItem.getPut(), PathItem.HttpMethod.PUT, openAPI, poolContext, pathCtx, errors);
            hasSupportedOperation |= validateOperation(pathItem.getDelete(), PathItem.HttpMethod.DELETE, openAPI, poolContext, pathCtx, errors);
            hasSupportedOperation |= validateOperation(pathItem.getPatch(), PathItem.HttpMethod.PATCH, openAPI, poolContext, pathCtx, errors);

            if (!hasSupportedOperation) {
                errors.add(pathCtx + ": PathItem must define at least one of GET/POST/PUT/DELETE/PATCH");
            }

            // x-dbtools-etag
            validateEtag(pathItem, pathCtx, errors);
        });

        // x-dbtools-properties (OpenAPI root-level extension)
        validateDbtoolsProperties(openAPI, ctx, errors);
    }

    /**
     * Identity is decided by reference or by key. Display names are not considered here.
     */
    private static boolean isSelfInPool(ApiSpec candidate, ApiSpec poolEntry) {
        // A null on either side never matches, not even two nulls.
        if (candidate == null || poolEntry == null) {
            return false;
        }
        if (candidate == poolEntry) {
            return true;
        }
        String candidateKey = candidate.getKey();
        // Without a key only reference identity counts, so two distinct keyless specs are never
        // treated as the same entry.
        if (candidateKey == null || candidateKey.isBlank()) {
            return false;
        }
        String poolKey = poolEntry.getKey();
        return candidateKey.equals(poolKey);
    }

    private static boolean isSameApiSpec(ApiSpec a, ApiSpec b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        if (a.getKey() != null && b.getKey() != null) {
            return a.getKey().equals(b.getKey());
        }
        // Fallback to the display name
        if (a.getDisplayName() != null && b.getDisplayName() != null) {
            return a.getDisplayName().equals(b.getDisplayName());
        }
        return false;
    }

    /**
     * Applies the same server rules as validateServersAndBasePath but without reporting. It
     * returns "" for the root when no servers exist, a trailing-slash path for a valid single
     * relative url, and null for anything that would be an error.
     */
    private static String extractNormalizedBasePath(OpenAPI openAPI) {
        if (openAPI == null) {
            return null;
        }
        List<Server> servers = openAPI.getServers();
        if (servers == null || servers.isEmpty()) {
            // No servers => root base path.
            return "";
        }
        if (servers.size() != 1) {
            // Invalid; handled elsewhere.
            return null;
        }
        String url = servers.get(0) == null ? null : servers.get(0).getUrl();
        if (url == null || url.isBlank()) {
            return null;
        }
        if (!url.startsWith("/") || url.contains("://")) {
            return null;
        }
        return normalizeBasePath(url);
    }

    private boolean validateOperation(Operation operation, PathItem.HttpMethod method, OpenAPI openAPI, PoolContext poolContext, String pathCtx, List<String> errors) {
        if (operation == null) {
            return false;
        }
        // The context uses the lower-case method name, for example paths[/emp].post.
        String opCtx = pathCtx + "." + method.name().toLowerCase();

        // security
        validateSecurity(operation.getSecurity(), openAPI, poolContext, opCtx + ".security", errors);

        // operation-level extension x-dbtools-operation is mandatory
        Map<String, Object> extensions = operation.getExtensions();
        // Returns true even after an error because the operation exists, so the caller does not
        // also report that no method is defined.
        if (extensions == null) {
            errors.add(opCtx + ".x-dbtools-operation: x-dbtools-operation must be present");
            return true;
        }
        Object xOp = extensions.get("x-dbtools-operation");
        // The parser exposes extension values as plain Java objects, so a JSON object arrives as a
        // Map; a string or list here is an error.
        if (!(xOp instanceof Map<?, ?> xOpMap)) {
            errors.add(opCtx + ".x-dbtools-operation: x-dbtools-operation must be an object");
            return true;
        }
        validateDbtoolsOperation(xOpMap, method, opCtx, errors);
        return true;
    }

    private static void validateServersAndBasePath(OpenAPI openAPI, String ctx, PoolContext poolContext, List<String> errors) {
        List<Server> servers = openAPI.getServers();
        // Defaults to the root path "" when no servers are declared, so such specs still take part
        // in pool uniqueness; two server-less specs in one pool collide.
        String basePath = "";
        if (servers != null && !servers.isEmpty()) {
            if (servers.size() != 1) {
                errors.add(ctx + ".servers: if present, servers must contain exactly 1 entry");
                // Each early return skips the pool checks, so an invalid server records no base
                // path and cannot cause a duplicate error for a later spec.
                return;
            }
            String url = servers.get(0) == null ? null : servers.get(0).getUrl();
            if (url == null || url.isBlank()) {
                errors.add(ctx + ".servers[0].url: url must be present and non-empty");
                return;
            }
            if (!url.startsWith("/") || url.contains("://")) {
                errors.add(ctx + ".servers[0].url: url must be a relative path starting with '/' and must not contain a scheme/host");
                return;
            }
            basePath = normalizeBasePath(url);
        }
        if (poolContext != null) {
            // Normalizing again leaves urls already ending in '/' unchanged and keeps "" as "". A
            // server url of '/' normalizes to '/', which is a different key from the "" used when
            // no servers exist.
            String normalized = normalizeBasePath(basePath);
            if (poolContext.reservedBasePaths.contains(normalized)) {
                errors.add(ctx + ".servers: base path '" + normalized + "' collides with an AutoApiSpec base path");
                // Returning here keeps a reserved collision out of usedBasePaths, so a second spec
                // on the same reserved path gets the reserved error again rather than a duplicate
                // error.
                return;
            }
            // Set.add returns false when the path is already present, which detects a duplicate
            // and records the path in one step.
            if (!poolContext.usedBasePaths.add(normalized)) {
                errors.add(ctx + ".servers: base path '" + normalized + "' is not unique within the pool");
            }
        }
    }

    private static void validatePathKey(String pathKey, String ctx, List<String> errors) {
        // A blank key stops further checks; otherwise both remaining checks run, so a key like
        // 'abc?x' adds two errors.
        if (pathKey == null || pathKey.isBlank()) {
            errors.add(ctx + ": path key must be non-empty");
            return;
        }
        if (!pathKey.startsWith("/")) {
            errors.add(ctx + ": path key must start with '/'");
        }
        if (pathKey.contains("?") || pathKey.contains("#")) {
            errors.add(ctx + ": path key must not contain '?' or '#'");
        }
    }

    private static JwtType getJwtType(PoolConfig config) {
        if (config == null) {
            return JwtType.NONE;
        }
        // All three profile settings must be non-null; an audience and issuer without a JWK url
        // still give NONE.
        if (config.getJwtProfileAudience() == null
                || config.getJwtProfileIssuer() == null
                || config.getJwtProfileJwkUrl() == null) {
            return JwtType.NONE;
        }
        // With a complete profile, the role claim name alone decides between ROLE and SCOPE.
        return config.getJwtProfileRoleClaimName() == null ? JwtType.SCOPE : JwtType.ROLE;
    }

    private static boolean isSchemeAllowedInPool(JwtType jwtType, SchemeType schemeType) {
        // Under NONE only BASIC passes; the default branch covers UNSUPPORTED.
        return switch (schemeType) {
            case BASIC -> true;
            case ROLE_BEARER -> jwtType == JwtType.ROLE;
            case SCOPE_OAUTH2, SCOPE_OPENID -> jwtType == JwtType.SCOPE;
            default -> false;
        };
    }

    private static SchemeType resolveSchemeType(SecurityScheme scheme) {
        if (scheme == null || scheme.getType() == null) {
            return SchemeType.UNSUPPORTED;
        }
        // HTTP schemes are told apart by their scheme string, compared ignoring case, so 'Bearer'
        // maps to ROLE_BEARER; any other HTTP scheme string is unsupported.
        if (scheme.getType() == SecurityScheme.Type.HTTP) {
            String httpScheme = scheme.getScheme();
            if ("basic".equalsIgnoreCase(httpScheme)) {
                return SchemeType.BASIC;
            }
            if ("bearer".equalsIgnoreCase(httpScheme)) {
                return SchemeType.ROLE_BEARER;
            }
            return SchemeType.UNSUPPORTED;
        }
        if (scheme.getType() == SecurityScheme.Type.OAUTH2) {
            return SchemeType.SCOPE_OAUTH2;
        }
        if (scheme.getType() == SecurityScheme.Type.OPENIDCONNECT) {
            return SchemeType.SCOPE_OPENID;
        }
        // Remaining types, for example apiKey, are unsupported.
        return SchemeType.UNSUPPORTED;
    }

    private static String normalizeBasePath(String url) {
        // Makes '/hr' and '/hr/' compare equal; null and empty both become the root marker "".
        if (url == null || url.isEmpty()) {
            return "";
        }
        return url.endsWith("/") ? url : url + "/";
    }

    private static String inferAutoApiSpecAlias(AutoApiSpec autoSpec) {
        if (autoSpec == null) {
            return null;
        }
        // An explicit alias wins and is used as written, even if blank, and callers drop blank
        // results. Otherwise the object name is lower-cased with the default locale.
        if (autoSpec.getAlias() != null) {
            return autoSpec.getAlias();
        }
        if (autoSpec.getDatabaseObjectName() == null) {
            return null;
        }
        return autoSpec.getDatabaseObjectName().toLowerCase();
    }

    private static void validateDbtoolsOperation(Map<?, ?> xOpMap, PathItem.HttpMethod method, String opCtx, List<String> errors) {
        Object sourceTypeObj = xOpMap.get("sourceType");
        // x-dbtools-operation.sourceType
        if (!(sourceTypeObj instanceof String sourceType) || sourceType.isBlank()) {
            errors.add(opCtx + ".x-dbtools-operation.sourceType: sourceType must be present and non-empty");
        } else if (!SUPPORTED_SOURCE_TYPES.contains(sourceType)) {
            errors.add(opCtx + ".x-dbtools-operation.sourceType: unsupported sourceType '" + sourceType + "'");
        }

        // x-dbtools-operation.source
        Object sourceObj = xOpMap.get("source");
        // Only presence and non-blankness are checked; the source text itself is not parsed.
        if (!(sourceObj instanceof String source) || source.isBlank()) {
            errors.add(opCtx + ".x-dbtools-operation.source: source must be present and non-empty");
        }

        // x-dbtools-operation.mimesAllowed
        Object mimesAllowedObj = xOpMap.get("mimesAllowed");
        // An absent mimesAllowed is fine for any method, but a string value is accepted only on
        // POST and PUT, so the same value on PATCH is an error.
        if (mimesAllowedObj != null) {
            if (!(mimesAllowedObj instanceof String)) {
                errors.add(opCtx + ".x-dbtools-operation.mimesAllowed: mimesAllowed must be a string");
            } else if (method != PathItem.HttpMethod.POST && method != PathItem.HttpMethod.PUT) {
                errors.add(opCtx + ".x-dbtools-operation.mimesAllowed: mimesAllowed is only allowed for POST and PUT");
            }
        }

        // x-dbtools-operation.parameters (optional)
        Object paramsObj = xOpMap.get("parameters");
        if (paramsObj == null) {
            return;
        }
        if (!(paramsObj instanceof List<?> params)) {
            errors.add(opCtx + ".x-dbtools-operation.parameters: parameters must be an array");
            return;
        }

        // A bad element does not stop the loop, so every faulty index is reported.
        for (int i = 0; i < params.size(); i++) {
            Object paramObj = params.get(i);
            if (!(paramObj instanceof Map<?, ?> paramMap)) {
                errors.add(opCtx + ".x-dbtools-operation.parameters[" + i + "]: parameter must be an object");
                continue;
            }
            validateDbtoolsParameter(paramMap, opCtx + ".x-dbtools-operation.parameters[" + i + "]", errors);
        }
    }

    private static void validateDbtoolsParameter(Map<?, ?> paramMap, String ctx, List<String> errors) {
        // The four fields are checked independently, so one parameter can add up to four errors.
        // Unlike the operation-level sourceType, these enums are matched ignoring case.
        Object nameObj = paramMap.get("name");
        if (!(nameObj instanceof String name) || name.isBlank()) {
            errors.add(ctx + ".name: name must be present and non-empty");
        }

        Object sourceTypeObj = paramMap.get("sourceType");
        if (!(sourceTypeObj instanceof String sourceType) || sourceType.isBlank()) {
            errors.add(ctx + ".sourceType: sourceType must be present");
        } else if (!enumContainsIgnoreCase(PARAM_SOURCE_TYPES, sourceType)) {
            errors.add(ctx + ".sourceType: unsupported sourceType '" + sourceType + "'");
        }

        Object accessMethodObj = paramMap.get("accessMethod");
        if (!(accessMethodObj instanceof String accessMethod) || accessMethod.isBlank()) {
            errors.add(ctx + ".accessMethod: accessMethod must be present");
        } else if (!enumContainsIgnoreCase(PARAM_ACCESS_METHODS, accessMethod)) {
            errors.add(ctx + ".accessMethod: unsupported accessMethod '" + accessMethod + "'");
        }

        Object parameterTypeObj = paramMap.get("parameterType");
        if (!(parameterTypeObj instanceof String parameterType) || parameterType.isBlank()) {
            errors.add(ctx + ".parameterType: parameterType must be present");
        } else if (!enumContainsIgnoreCase(PARAM_TYPES, parameterType)) {
            errors.add(ctx + ".parameterType: unsupported parameterType '" + parameterType + "'");
        }
    }

    private void validateSecurity(List<SecurityRequirement> security, OpenAPI openAPI, PoolContext poolContext, String ctx, List<String> errors) {
        // A null or empty list means no requirement and is accepted. Each entry is checked in
        // order: non-null, exactly one scheme, non-blank name, defined in components, supported
        // type, allowed by the pool JWT mode, then its values. The first failure skips the rest
        // for that entry only.
        if (security == null || security.isEmpty()) {
            return;
        }
        // More than two entries rejects the whole list without looking at any of them.
        if (security.size() > 2) {
            errors.add(ctx + ": security must contain at most 2 entries");
            return;
        }

        Components components = openAPI.getComponents();
        // Missing components leave this null, which makes every named scheme undefined.
        Map<String, SecurityScheme> securitySchemes = components == null ? null : components.getSecuritySchemes();

        for (int i = 0; i < security.size(); i++) {
            SecurityRequirement req = security.get(i);
            if (req == null) {
                errors.add(ctx + "[" + i + "]: security requirement must not be null");
                continue;
            }
            if (req.size() != 1) {
                errors.add(ctx + "[" + i + "]: each security requirement must specify exactly 1 scheme");
                continue;
            }
            // The size check above guarantees exactly one entry, so next() always has an element.
            Map.Entry<String, List<String>> entry = req.entrySet().iterator().next();
            String schemeName = entry.getKey();
            List<String> values = entry.getValue();

            if (schemeName == null || schemeName.isBlank()) {
                errors.add(ctx + "[" + i + "]: scheme name must be non-empty");
                continue;
            }
            if (securitySchemes == null || !securitySchemes.containsKey(schemeName)) {
                errors.add(ctx + "[" + i + "]: security scheme '" + schemeName + "' is not defined in components.securitySchemes");
                continue;
            }

            SecurityScheme scheme = securitySchemes.get(schemeName);
            SchemeType schemeType = resolveSchemeType(scheme);
            if (schemeType == SchemeType.UNSUPPORTED) {
                errors.add(ctx + "[" + i + "]: security scheme '" + schemeName + "' is not supported");
                continue;
            }

            // JWT profile compatibility (pool-level)
            if (poolContext != null && !isSchemeAllowedInPool(poolContext.jwtType, schemeType)) {
                errors.add(ctx + "[" + i + "]: security scheme '" + schemeName + "' is not supported for this pool JWT profile");
                continue;
            }

            validateSecurityRequirementValues(values, schemeName, schemeType, scheme, ctx + "[" + i + "]", errors);
        }
    }

    private static void validateDbtoolsProperties(OpenAPI openAPI, String ctx, List<String> errors) {
        // The whole block is optional: only keys that are present are checked, and other keys are
        // ignored.
        Map<String, Object> extensions = openAPI.getExtensions();
        if (extensions == null) {
            return;
        }
        Object obj = extensions.get("x-dbtools-properties");
        if (obj == null) {
            return;
        }
        if (!(obj instanceof Map<?, ?> props)) {
            errors.add(ctx + ".x-dbtools-properties: x-dbtools-properties must be an object");
            return;
        }

        Object itemsPerPageObj = props.get("itemsPerPage");
        if (itemsPerPageObj != null) {
            if (!(itemsPerPageObj instanceof Number n)) {
                errors.add(ctx + ".x-dbtools-properties.itemsPerPage: itemsPerPage must be a number");
            } else if (n.longValue() < 1) {
                errors.add(ctx + ".x-dbtools-properties.itemsPerPage: itemsPerPage must be >= 1");
            }
        }

        Object publishedObj = props.get("published");
        if (publishedObj != null) {
            // Case-sensitive, so 'published' fails, as does any non-string value.
            if (!(publishedObj instanceof String published) || !PUBLISHED_VALUES.contains(published)) {
                errors.add(ctx + ".x-dbtools-properties.published: published must be 'PUBLISHED' or 'NOT_PUBLISHED'");
            }
        }

        Object originsAllowedObj = props.get("originsAllowed");
        if (originsAllowedObj != null) {
            if (!(originsAllowedObj instanceof List<?> origins)) {
                errors.add(ctx + ".x-dbtools-properties.originsAllowed: originsAllowed must be an array of strings");
            } else {
                // Each element is checked on its own and an empty array passes.
                for (int i = 0; i < origins.size(); i++) {
                    Object originObj = origins.get(i);
                    if (!(originObj instanceof String origin) || origin.isBlank()) {
                        errors.add(ctx + ".x-dbtools-properties.originsAllowed[" + i + "]: origin must be a non-empty string");
                    }
                }
            }
        }

        Object descriptionObj = props.get("description");
        if (descriptionObj != null && !(descriptionObj instanceof String)) {
            errors.add(ctx + ".x-dbtools-properties.description: description must be a string");
        }
    }

    private static void validateEtag(PathItem pathItem, String pathCtx, List<String> errors) {
        Map<String, Object> extensions = pathItem.getExtensions();
        if (extensions == null) {
            return;
        }
        Object etagObj = extensions.get("x-dbtools-etag");
        if (etagObj == null) {
            return;
        }
        if (!(etagObj instanceof Map<?, ?> etagMap)) {
            errors.add(pathCtx + ".x-dbtools-etag: x-dbtools-etag must be an object");
            return;
        }
        Object typeObj = etagMap.get("httpEntityTagType");
        // An etag object without httpEntityTagType is accepted, and eTagQuery is then not checked.
        if (typeObj == null) {
            return;
        }
        if (!(typeObj instanceof String type) || type.isBlank()) {
            errors.add(pathCtx + ".x-dbtools-etag.httpEntityTagType: httpEntityTagType must be a string");
            return;
        }
        if (!ETAG_TYPES.contains(type)) {
            errors.add(pathCtx + ".x-dbtools-etag.httpEntityTagType: unsupported httpEntityTagType '" + type + "'");
            return;
        }
        // eTagQuery is required only for QUERY; for HASH or NONE it is not inspected.
        if ("QUERY".equals(type)) {
            Object queryObj = etagMap.get("eTagQuery");
            if (!(queryObj instanceof String query) || query.isBlank()) {
                errors.add(pathCtx + ".x-dbtools-etag.eTagQuery: eTagQuery must be present and non-empty when httpEntityTagType is QUERY");
            }
        }
    }

    private static void validateSecurityRequirementValues(List<String> values, String schemeName, SchemeType schemeType, SecurityScheme scheme, String ctx, List<String> errors) {
        // A null value list is treated as empty, so BASIC with null passes and OAuth2 with null
        // fails the one-scope rule.
        List<String> list = values == null ? List.of() : values;

        if (schemeType == SchemeType.BASIC) {
            if (!list.isEmpty()) {
                errors.add(ctx + ": BASIC scheme '" + schemeName + "' must use an empty value array");
            }
            return;
        }
        if (schemeType == SchemeType.ROLE_BEARER) {
            // A bearer role list may be empty, but each listed role must be non-blank, and every
            // blank index is reported.
            for (int j = 0; j < list.size(); j++) {
                String role = list.get(j);
                if (role == null || role.isBlank()) {
                    errors.add(ctx + ": role[" + j + "] must be a non-empty string");
                }
            }
            return;
        }
        if (schemeType == SchemeType.SCOPE_OAUTH2) {
            if (list.size() != 1 || list.get(0) == null || list.get(0).isBlank()) {
                errors.add(ctx + ": OAuth2 scheme '" + schemeName + "' must specify exactly 1 non-empty scope value");
                return;
            }
            String scope = list.get(0);
            // The scope must be a key in the union of all four flows' scope maps; for example, a
            // scope defined only under clientCredentials is accepted.
            Map<String, String> scopes = getOAuthScopes(scheme.getFlows());
            if (!scopes.containsKey(scope)) {
                errors.add(ctx + ": OAuth2 scope '" + scope + "' is not defined in components.securitySchemes." + schemeName);
            }
            return;
        }
        if (schemeType == SchemeType.SCOPE_OPENID) {
            // OpenID Connect scopes are checked for count and blankness only and are not compared
            // with any declared list.
            if (list.size() != 1 || list.get(0) == null || list.get(0).isBlank()) {
                errors.add(ctx + ": OpenID Connect scheme '" + schemeName + "' must specify exactly 1 non-empty scope value");
            }
            return;
        }
        errors.add(ctx + ": unsupported security scheme type");
    }

    private static Map<String, String> getOAuthScopes(OAuthFlows flows) {
        // Returns an empty map when no flows exist, which makes any OAuth2 scope undefined.
        Map<String, String> scopes = new HashMap<>();
        if (flows == null) {
            return scopes;
        }
        addScope(scopes, flows.getImplicit());
        addScope(scopes, flows.getPassword());
        addScope(scopes, flows.getClientCredentials());
        addScope(scopes, flows.getAuthorizationCode());
        return scopes;
    }

    private static void addScope(Map<String, String> scopes, OAuthFlow flow) {
        if (flow == null || flow.getScopes() == null) {
            return;
        }
        // Later flows overwrite earlier descriptions for the same key; only the keys are used by
        // the caller.
        scopes.putAll(flow.getScopes());
    }

    private static boolean enumContainsIgnoreCase(Set<String> allowed, String value) {
        // Linear scan over a small set; a null value never matches.
        if (value == null) {
            return false;
        }
        for (String a : allowed) {
            if (a.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }
}
