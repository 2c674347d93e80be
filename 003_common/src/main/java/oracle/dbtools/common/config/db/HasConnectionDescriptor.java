/*
 * Gives a data source's connection descriptor and its identifier.
 */
package oracle.dbtools.common.config.db;

import oracle.dbtools.common.pools.ConnectionDescriptor;

public interface HasConnectionDescriptor {
	ConnectionDescriptor descriptor();

	DataSourceIdentifier id();
}
