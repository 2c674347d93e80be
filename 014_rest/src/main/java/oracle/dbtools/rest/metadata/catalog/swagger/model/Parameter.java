package oracle.dbtools.rest.metadata.catalog.swagger.model;

/**
 * A parameter of an OpenAPI operation.
 */
public class Parameter {
}
