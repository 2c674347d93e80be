package oracle.dbtools.common.config.db;

import oracle.dbtools.common.pools.SchemaType;

/**
 * Names a data source: the schema it connects to and what kind of schema that is.
 */
public interface DataSourceIdentifier {
	SchemaType schemaType();

	String schema();

	/**
	 * @return an identifier equal to every other made here with the same type and schema
	 */
	static DataSourceIdentifier of(SchemaType schemaType, String schema) {
		return new Of(schemaType, schema);
	}

	/**
	 * A record, so equality and hash code come from the schema type and schema; either may be
	 * null.
	 */
	record Of(SchemaType schemaType, String schema) implements DataSourceIdentifier {
	}
}
