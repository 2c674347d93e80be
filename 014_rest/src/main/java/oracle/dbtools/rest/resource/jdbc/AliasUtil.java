package oracle.dbtools.rest.resource.jdbc;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

final class AliasUtil {
	
	private AliasUtil() {}
	
	static String[] computeJsonAliases(ResultSetMetaData metadata, Map<String, String> baseAliases) throws SQLException {
		return computeJsonAliases(metadata, baseAliases, null);
	}

	// Computes uniques aliases derived from the base aliases for names not in the
	// exclude set.
	static String[] computeJsonAliases(ResultSetMetaData metadata, Map<String, String> baseAliases, Set<String> ignore)
			throws SQLException {
		int colCount = metadata.getColumnCount();
		final String[] jsonAliases = new String[colCount];

		Map<String, Integer> seen = new HashMap<>();
		final Set<String> reserved = new HashSet<>();
		for (String v : baseAliases.values()) {
			if (v != null) {
				reserved.add(v);
			}
		}
		final Set<String> used = new HashSet<>();

		for (int i = 1; i <= colCount; i++) {
			String columnName = metadata.getColumnName(i);
			// An ignored column leaves a null at its slot, so the array always has one entry per
			// column.
			if (ignore != null && ignore.contains(columnName)) {
				continue;
			}
			String base = baseAliases.get(columnName);
			if (base == null) {
				// With no base alias, the lower-cased column name is used, or "column_3" for an
				// unnamed third column.
				base = Objects.toString(columnName, "column_" + i).toLowerCase();
			}
			int count = seen.getOrDefault(base, 0);
			// count will be 0 for first occurrence
			// count will be one or more for subsequent occurrences
			String candidate = count == 0 ? base : base + "_" + count;
			// A candidate already given to an earlier column is always skipped. A suffixed
			// candidate is also skipped when another column's base alias has that name, so "id_1"
			// stays free for the column whose base alias is "id_1".
			while (used.contains(candidate) || (count > 0 && reserved.contains(candidate) && !candidate.equals(base))) {
				// if base has already been used for a different 
				// column then bump the subsequent candidate ref.
				// reserved contains the base name
				count++;
				candidate = base + "_" + count;
			}
			jsonAliases[i - 1] = candidate;
			used.add(candidate);
			// The next column with this base starts its suffix after the last one tried. Two
			// "name" columns give "name" and "name_1".
			seen.put(base, count + 1);
		}
		return jsonAliases;
	}

}
