package oracle.dbtools.ocs.configuration;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException.Reference;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.InvalidFormatException;
import com.fasterxml.jackson.databind.exc.UnrecognizedPropertyException;
import com.fasterxml.jackson.databind.exc.ValueInstantiationException;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.google.common.base.Strings;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.parser.OpenAPIV3Parser;
import io.swagger.v3.parser.core.models.SwaggerParseResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import oracle.dbtools.ocs.configuration.validator.APISpecValidator;
import oracle.dbtools.ocs.configuration.validator.AutoAPISpecValidator;
import oracle.dbtools.ocs.configuration.validator.GlobalConfigValidator;
import oracle.dbtools.ocs.configuration.validator.PoolConfigValidator;

/**
 * Static entry points that turn JSON strings into configuration objects and collect every problem
 * as a message instead of throwing. A null result config means the main JSON was empty or could
 * not be parsed.
 */
public class OrdsConfigurationFactory {

    /**
     * Create an API Spec configuration from a JSON string
     * 
     * @param apiSpecJsonString the API Spec JSON string
     * @param validate          flag to determine if the configuration should be
     *                          validated
     * @return the ApiSpec configuration
     */
    public static ValidationResult createApiSpecConfiguration(String apiSpecJsonString, boolean validate) {
        return createApiSpecConfiguration(apiSpecJsonString, null, validate);
    }

    /**
     * Create an API Spec configuration from JSON strings for ApiSpec and
     * PoolConfig
     * 
     * @param apiSpecJsonString  the API Spec JSON string
     * @param poolConfigJsonString the PoolConfig JSON string
     * @param validate           flag to determine if the configurations should be
     *                           validated
     * @return the ApiSpec configuration
     */
    public static ValidationResult createApiSpecConfiguration(String apiSpecJsonString, String poolConfigJsonString, boolean validate) {
        List<String> errors = new ArrayList<String>();

        // Both strings are parsed before the null check, so errors from a bad pool config are
        // reported even when the API spec itself fails.
        ApiSpec config = deserializeJson(apiSpecJsonString, ApiSpec.class, errors);
        PoolConfig poolConfig = deserializeJson(poolConfigJsonString, PoolConfig.class, errors);

        // Without a parsed spec there is nothing to attach OpenAPI content to or validate, so
        // parse errors alone are returned.
        if (config == null) {
            return new ValidationResult(null, errors);
        }

        // process the OpenAPI spec content
        if (poolConfig != null) {
            // Pool specs are parsed into OpenAPI here so the validator can compare them with this
            // spec; parse errors from them land in the same list.
            processPoolApiSpecs(Collections.singletonList(poolConfig), errors);
        }
        OpenAPI openAPI = stringToOpenAPI(config.getContent(), errors);
        config.setOpenAPI(openAPI);

        // if not validating the configuration then return
        if (!validate) {
            return new ValidationResult(config, errors);
        }

        // validate spec content if present
        if (openAPI != null) {
            APISpecValidator validator = new APISpecValidator();
            if (poolConfig == null)
                errors.addAll(validator.validate(config));
            else errors.addAll(validator.validate(config, poolConfig));
        }

        return new ValidationResult(config, errors);
    }

    /**
     * Create an Auto Spec configuration from a JSON string
     * 
     * @param jsonString the Auto Spec JSON string
     * @param validate   flag to determine if the configuration should be validated
     * @return the Auto Spec configuration and a list of any errors
     */
    public static ValidationResult createAutoSpecConfiguration(String jsonString, boolean validate) {
        return createAutoSpecConfiguration(jsonString, null, validate);
    }

    /**
     * Create an Auto Spec configuration from a JSON string
     * 
     * @param autoApiSpecJsonString the Auto Spec JSON string
     * @param poolConfigJsonString  the PoolConfig JSON string
     * @param validate              flag to determine if the configurations should
     *                              be validated
     * @return the Auto Spec configuration and a list of any errors
     */
    public static ValidationResult createAutoSpecConfiguration(String autoApiSpecJsonString, String poolConfigJsonString, boolean validate) {
        List<String> errors = new ArrayList<String>();

        AutoApiSpec config = deserializeJson(autoApiSpecJsonString, AutoApiSpec.class, errors);
        PoolConfig poolConfig = deserializeJson(poolConfigJsonString, PoolConfig.class, errors);

        // A null config skips validation and returns only parse errors; an auto spec with no pool
        // config is still validated, with a null pool config.
        if (validate && config != null) {
            AutoAPISpecValidator autoAPISpecValidator = new AutoAPISpecValidator();
            errors.addAll(autoAPISpecValidator.validate(config, poolConfig));

            return new ValidationResult(config, errors);
        }

        return new ValidationResult(config, errors);
    }

    /**
     * Create a Global configuration from a JSON string
     * 
     * @param jsonString the Global configuration JSON string
     * @param validate   flag to determine if the configuration should be validated
     * @return the Global configuration and a list of any errors
     */
    public static ValidationResult createGlobalConfiguration(String jsonString, boolean validate) {
        List<String> errors = new ArrayList<String>();

        GlobalConfig config = deserializeJson(jsonString, GlobalConfig.class, errors);

        if (validate && config != null) {
            GlobalConfigValidator globalConfigValidator = new GlobalConfigValidator();
            errors.addAll(globalConfigValidator.validate(config));

            return new ValidationResult(config, errors);
        }

        return new ValidationResult(config, errors);
    }

    /**
     * Create an ORDS configuration from a JSON string
     * 
     * @param jsonString the ORDS JSON string
     * @param validate   flag to determine if the configuration should be validated
     * @return the ORDS configuration and a list of any errors
     */
    public static ValidationResult createOrdsConfiguration(String jsonString, boolean validate) {
        List<String> errors = new ArrayList<String>();

        OrdsConfig ordsConfig = deserializeJson(jsonString, OrdsConfig.class, errors);

        if (ordsConfig == null) {
            return new ValidationResult(null, errors);
        }

        // process spec content
        List<PoolConfig> poolConfig = ordsConfig.getPools();
        processPoolApiSpecs(poolConfig, errors);

        // if not validating the configuration then return
        if (!validate) {
            return new ValidationResult(ordsConfig, errors);
        }

        // validate global if present
        GlobalConfig globalConfig = ordsConfig.getGlobal();
        // For a full ORDS config global is required; pool validation still runs with a null global
        // so pool errors are not hidden.
        if (globalConfig == null) {
            errors.add("global must be present");
        } else {
            GlobalConfigValidator globalConfigValidator = new GlobalConfigValidator();
            errors.addAll(globalConfigValidator.validate(globalConfig));
        }

        validatePoolConfigs(poolConfig, globalConfig, errors);

        return new ValidationResult(ordsConfig, errors);
    }

    /**
     * Create a Pool configuration from a JSON string
     * 
     * @param jsonString the Pool configuration JSON string
     * @param validate   flag to determine if the configuration should be validated
     * @return the Pool configuration and a list of any errors
     */
    public static ValidationResult createPoolConfiguration(String jsonString, boolean validate) {
        return createPoolConfiguration(jsonString, null, validate);
    }

    /**
     * Create a Pool configuration from a JSON string
     * 
     * @param poolConfigJsonString   the Pool configuration JSON string
     * @param globalConfigJsonString the Global configuration JSON string
     * @param validate               flag to determine if the configuration should be
     *                               validated
     * @return the Pool configuration and a list of any errors
     */
    public static ValidationResult createPoolConfiguration(String poolConfigJsonString, String globalConfigJsonString, boolean validate) {
        List<String> errors = new ArrayList<String>();

        PoolConfig config = deserializeJson(poolConfigJsonString, PoolConfig.class, errors);
        // A global string that is null or empty gives a null global config, and pools are then
        // validated without global settings.
        GlobalConfig globalConfig = deserializeJson(globalConfigJsonString, GlobalConfig.class, errors);

        if (config == null) {
            return new ValidationResult(null, errors);
        }

        // process the OpenAPI spec content
        processPoolApiSpecs(Collections.singletonList(config), errors);

        // if not validating the configuration then return
        if (!validate) {
            return new ValidationResult(config, errors);
        }

        validatePoolConfigs(Collections.singletonList(config), globalConfig, errors);

        return new ValidationResult(config, errors);
    }

    /**
     * Returns null with no error for null or empty input, because spec content is optional. Parser
     * messages are kept even when an OpenAPI model is still produced, so a non-null result can
     * come with errors.
     */
    public static OpenAPI stringToOpenAPI(String swaggerString, List<String> errors) {
        if (Strings.isNullOrEmpty(swaggerString))
            return null;

        SwaggerParseResult result = new OpenAPIV3Parser().readContents(swaggerString, null, null);
        if (!result.getMessages().isEmpty()) {
            errors.addAll(result.getMessages());
        }

        OpenAPI openAPI = result.getOpenAPI();
        // The parser can return a null model with no messages, so a generic error is added to make
        // sure the failure is recorded.
        if (openAPI == null) {
            errors.add("Failed to parse OpenAPI file.");
        }

        return openAPI;
    }

    /**
     * Validate an API Spec configuration from a JSON string
     * 
     * @param jsonString the API Spec JSON string
     * @return errors list is empty if the configuration is valid
     */
    public static List<String> validateApiSpecConfiguration(String jsonString) {
        ValidationResult validationResult = createApiSpecConfiguration(jsonString, true);
        return validationResult.getErrors();
    }

    /**
     * Validate an API Spec configuration and Pool Config JSON strings
     * 
     * @param apiSpecJsonString the API Spec JSON string
     * @param poolConfigJsonString the pool config JSON string
     * @return errors list is empty if the configuration is valid
     */
    public static List<String> validateApiSpecConfiguration(String apiSpecJsonString, String poolConfigJsonString) {
        ValidationResult validationResult = createApiSpecConfiguration(apiSpecJsonString, poolConfigJsonString, true);
        return validationResult.getErrors();
    }

    /**
     * Validate an Auto Spec configuration from a JSON string
     * 
     * @param jsonString the Auto Spec JSON string
     * @return errors list is empty if the configuration is valid
     */
    public static List<String> validateAutoSpecConfiguration(String jsonString) {
        ValidationResult validationResult = createAutoSpecConfiguration(jsonString, true);
        return validationResult.getErrors();
    }

    /**
     * Validate an Auto Spec configuration plus Pool Config JSON strings
     * 
     * @param autoApiSpecJsonString the Auto Spec JSON string
     * @param poolConfigJsonString Pool Config JSON string
     * @return errors list is empty if the configuration is valid
     */
    public static List<String> validateAutoSpecConfiguration(String autoApiSpecJsonString, String poolConfigJsonString) {
        ValidationResult validationResult = createAutoSpecConfiguration(autoApiSpecJsonString, poolConfigJsonString, true);
        return validationResult.getErrors();
    }

    /**
     * Validate a Global configuration from a JSON string
     * 
     * @param jsonString the Global configuration JSON string
     * @return errors list is empty if the configuration is valid
     */
    public static List<String> validateGlobalConfiguration(String jsonString) {
        ValidationResult validationResult = createGlobalConfiguration(jsonString, true);
        return validationResult.getErrors();
    }

    /**
     * Validate an ORDS configuration from a JSON string
     * 
     * @param jsonString the ORDS configuration JSON string
     * @return errors list is empty if the configuration is valid
     */
    public static List<String> validateOrdsConfiguration(String jsonString) {
        ValidationResult validationResult = createOrdsConfiguration(jsonString, true);
        return validationResult.getErrors();
    }

    /**
     * Validate a Pool configuration from a JSON string
     * 
     * @param jsonString the Pool configuration JSON string
     * @return errors list is empty if the configuration is valid
     */
    public static List<String> validatePoolConfiguration(String jsonString) {
        ValidationResult validationResult = createPoolConfiguration(jsonString, true);
        return validationResult.getErrors();
    }

    /**
     * Validate a Pool configuration from a JSON string
     * 
     * @param poolConfigJsonString the Pool configuration JSON string
     * @param globalConfigJsonString the Global configuration JSON string
     * @return errors list is empty if the configuration is valid
     */
    public static List<String> validatePoolConfiguration(String poolConfigJsonString, String globalConfigJsonString) {
        ValidationResult validationResult = createPoolConfiguration(poolConfigJsonString, globalConfigJsonString, true);
        return validationResult.getErrors();
    }

    /**
     * Empty input means "not supplied" and gives null with no error. Any parse failure also gives
     * null, but with exactly one message added, so callers must check the errors to tell the two
     * apart.
     */
    private static <T> T deserializeJson(String jsonString, Class<T> clazz, List<String> errors) {
        if (jsonString == null || Strings.isNullOrEmpty(jsonString)) {
            return null;
        }

        ObjectMapper mapper = getObjectMapper();
        try {
            return mapper.readValue(jsonString, clazz);
        } catch (UnrecognizedPropertyException unrecognizedPropertyException) {
            errors.add("Unrecognized setting: " + getPropertyPath(unrecognizedPropertyException.getPath()));
        } catch (InvalidFormatException | ValueInstantiationException mappingException) {
            errors.add("Invalid value for: " + getPropertyPath(mappingException.getPath()));
        } catch (JsonProcessingException exception) {
            errors.add(exception.getMessage());
        }

        return null;
    }

    /**
     * Joins the field names of a Jackson reference path, e.g. pools, then minPoolSize gives
     * "pools/minPoolSize". Array steps have no field name and show up as "null".
     */
    private static String getPropertyPath(List<Reference> path) {
        return String.join("/", path.stream().map(Reference::getFieldName).toList());
    }

    private static void processPoolApiSpecs(List<PoolConfig> poolConfig, List<String> errors) {
        if (poolConfig == null || poolConfig.isEmpty()) {
            return;
        }

        poolConfig.forEach(poolConfigItem -> {
            // Specs whose content fails to parse keep no OpenAPI model, and the reason is recorded
            // in errors; a null spec list is skipped.
            Optional.ofNullable(poolConfigItem.getApiSpecs()).ifPresent(apiSpecs -> apiSpecs.forEach(apiSpecItem -> {
                OpenAPI openAPI = stringToOpenAPI(apiSpecItem.getContent(), errors);
                if (openAPI != null) {
                    apiSpecItem.setOpenAPI(openAPI);
                }
            }));
        });
    }

    private static void validatePoolConfigs(List<PoolConfig> poolConfigs, GlobalConfig globalConfig, List<String> errors) {
        if (poolConfigs != null) {
            PoolConfigValidator poolConfigValidator = new PoolConfigValidator();
            APISpecValidator apiSpecValidator = new APISpecValidator();
            AutoAPISpecValidator autoApiSpecValidator = new AutoAPISpecValidator();
            // Every pool runs all three validators and all errors are collected; nothing stops at
            // the first failing pool.
            for (PoolConfig poolConfigItem : poolConfigs) {
                errors.addAll(poolConfigValidator.validate(poolConfigItem, globalConfig));
                errors.addAll(autoApiSpecValidator.validate(poolConfigItem));
                errors.addAll(apiSpecValidator.validate(poolConfigItem));
            }
        }
    }

    /**
     * A new mapper is built on every call. Property names and enum values match regardless of
     * case, and unknown properties are rejected.
     */
    private static ObjectMapper getObjectMapper() {
        return JsonMapper.builder().enable(JsonParser.Feature.INCLUDE_SOURCE_IN_LOCATION).enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS).enable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES).enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES).build();
    }
}
