package oracle.dbtools.common.wallet;

/**
 * The credentials a pool connects with.
 */
public interface ServiceCredentials {
}
