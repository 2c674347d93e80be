package oracle.dbtools.common.jdbc;

import java.sql.Connection;
import java.sql.ResultSetMetaData;

import oracle.dbtools.raptor.datatypes.DataType;

/**
 * Chooses the data types of result set columns.
 */
public final class JDBCDataTypeFactory {
	/**
	 * The only instance; the private constructor leaves getInstance as the one way in.
	 */
	private static final JDBCDataTypeFactory INSTANCE = new JDBCDataTypeFactory();

	private JDBCDataTypeFactory() {
	}

	public static JDBCDataTypeFactory getInstance() {
		return INSTANCE;
	}

	/**
	 * @return the type that replaces the driver's for the column; null, the driver's type is kept
	 */
	public DataType getDataTypeOverride(Connection connection, ResultSetMetaData metadata, int column) {
		// Always null, so every column keeps the driver's own type.
		return null;
	}
}
