/*
 * Holds which result-set columns identify an item and which columns are left out of the written
 * output. Keys arrive either as named fields or, when no names are given, as 1-based positions of
 * columns labelled "$.id" or starting with "$.id.", and those columns are also ignored. Every
 * ignored set starts from two fixed marker columns, and hasKeys and keySize read whichever key set
 * is filled.
 */
package oracle.dbtools.rest.resource.jdbc;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Set;

import oracle.dbtools.common.immutables.ImmutableSet;
import oracle.dbtools.common.immutables.Immutables;

class FieldMetadata {

	/**
	 * Takes key positions as given; the result set is not read, and named keys stay empty.
	 */
	FieldMetadata(Set<Integer> keyIndices, Set<String> ignoredFields, ResultSet rs) {
		this.keys = Collections.emptySet();
		this.keyIndices = keyIndices;
		ImmutableSet.Builder<String> ignored = ALWAYS_IGNORED.modify();
		ignored.add(ignoredFields);
		this.ignored = ignored.build();
	}

	FieldMetadata(Set<String> keyFields, Set<String> ignoredFields, boolean includeKeyFields, ResultSet rs)
			throws SQLException {
		ImmutableSet.Builder<String> ignored = ALWAYS_IGNORED.modify();
		ignored.add(ignoredFields);
		// With no named keys, the keys come from the column labels, so this path needs the result
		// set metadata.
		if (keyFields.isEmpty()) {
			this.keys = Collections.emptySet();
			ImmutableSet.Builder<Integer> keys = Immutables.sets().builder();
			ResultSetMetaData metadata = rs.getMetaData();
			for (int i = 1; i <= metadata.getColumnCount(); i++) {
				String name = metadata.getColumnLabel(i);
				if ("$.id".equals(name) || name.startsWith("$.id.")) {
					keys.add(i);
					ignored.add(name);
				}
			}
			this.keyIndices = keys.build();
		} else {
			this.keyIndices = Collections.emptySet();
			this.keys = keyFields;
			// Named key columns are hidden from item output unless the caller asks to include
			// them.
			if (!includeKeyFields) {
				ignored.add(this.keys);
			}
		}
		this.ignored = ignored.build();
	}

	Set<String> ignored() {
		return ignored;
	}

	Set<String> keys() {
		return keys;
	}

	Set<Integer> keyIndices() {
		return keyIndices;
	}

	boolean hasKeys() {
		return keys.size() > 0 || keyIndices.size() > 0;
	}

	int keySize() {
		// assumes keys and keyIndices are not both zero sized.
		return keys.size() == 0 ? keyIndices.size() : keys.size();
	}

	private final Set<String> keys;
	private final Set<Integer> keyIndices;
	private final Set<String> ignored;
	/**
	 * These two marker column names begin every ignored set, whatever the caller passes.
	 */
	private static final ImmutableSet<String> ALWAYS_IGNORED = Immutables.sets().builder().add("RN___")
			.add("CURRENT_SCN___").build();
}
