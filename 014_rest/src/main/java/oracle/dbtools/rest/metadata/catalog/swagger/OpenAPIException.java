package oracle.dbtools.rest.metadata.catalog.swagger;

import oracle.dbtools.rest.RESTfulServicesMessages;

/**
 * An OpenAPI document cannot be written: an extended property of a column or bind is not valid.
 */
public class OpenAPIException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Private: instances come only from the factories below, each message taken from a bundle key.
     */
    private OpenAPIException(String message) {
        super(message);
    }

    /** The property must be a number but is of the value type */
    public static OpenAPIException invalidNumericExtendedPropertyValue(String property, String valueType) {
        // Unchecked, so it propagates without throws clauses.
        return new OpenAPIException(RESTfulServicesMessages.from("OPENAPI_NUMERIC_VALUE", property, valueType).toString());
    }

    /** The property does not apply to the type */
    public static OpenAPIException invalidExtendedPropertyForType(String property, String type) {
        return new OpenAPIException(RESTfulServicesMessages.from("OPENAPI_PROPERTY_FOR_TYPE", property, type).toString());
    }

    /** The property must be text but is of the value type */
    public static OpenAPIException invalidStringExtendedPropertyValue(String property, String valueType) {
        return new OpenAPIException(RESTfulServicesMessages.from("OPENAPI_STRING_VALUE", property, valueType).toString());
    }
}
