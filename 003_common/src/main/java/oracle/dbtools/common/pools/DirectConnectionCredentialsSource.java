package oracle.dbtools.common.pools;

/**
 * Where direct connections take their credentials from.
 */
public enum DirectConnectionCredentialsSource {
	/**
	 * POOL connects with the pool's own credentials; REQUEST connects with those each request
	 * brings.
	 */
	POOL, REQUEST
}
