/*
 * Gives access to the settings an object was configured with.
 */
package oracle.dbtools.common.jdbc;

import oracle.dbtools.common.SecureConfiguration;

public interface HasConfiguration {
	SecureConfiguration conf();
}
