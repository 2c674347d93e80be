package oracle.dbtools.common.pools;

/**
 * What is known of the database a pool connects to.
 */
public interface ConnectionDescriptor {

	/**
	 * @return the role that makes a user an administrator of that database
	 */
	String defaultDBARole();
}
