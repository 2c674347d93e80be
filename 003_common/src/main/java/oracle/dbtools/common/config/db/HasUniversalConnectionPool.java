/*
 * Gives access to the UCP pool behind an object.
 */
package oracle.dbtools.common.config.db;

import oracle.ucp.UniversalConnectionPool;

public interface HasUniversalConnectionPool {
	UniversalConnectionPool universalConnectionPool();
}
