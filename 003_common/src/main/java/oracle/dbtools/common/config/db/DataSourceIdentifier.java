package oracle.dbtools.common.config.db;

import oracle.dbtools.common.pools.SchemaType;

/**
 * Names a data source: the schema it connects to and what kind of schema that is.
 */
public interface DataSourceIdentifier {
    SchemaType schemaType();

    String schema();
}
