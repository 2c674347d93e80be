package oracle.dbtools.ocs.configuration;

/**
 * The base of the global and pool parts of a cloud configuration.
 */
public abstract class BaseConfig {
}
