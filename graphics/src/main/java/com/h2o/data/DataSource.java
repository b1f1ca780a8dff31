package com.h2o.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A data set with named columns, made from column names and rows of values. A column whose values
 * are not all numbers is categorical.
 */
public class DataSource {

	private final String[] colNames;
	private final boolean[] isCategorical;
	private final Object[][] rows;

	public DataSource(String[] colNames, Object[][] rows) {
		this.colNames = colNames;
		isCategorical = new boolean[colNames.length];
		for (Object[] row : rows)
			for (int j = 0; j < colNames.length; j++)
				isCategorical[j] |= !(row[j] instanceof Number);
		// numbers are kept as Double and categories as String, so equal values group together
		this.rows = new Object[rows.length][colNames.length];
		for (int i = 0; i < rows.length; i++)
			for (int j = 0; j < colNames.length; j++)
				this.rows[i][j] = isCategorical[j] ? String.valueOf(rows[i][j])
						: (Object) ((Number) rows[i][j]).doubleValue();
	}

	public int getNumCols() {
		return colNames.length;
	}

	public String[] getColNames() {
		return colNames;
	}

	public int getColIndex(String name) {
		return Arrays.asList(colNames).indexOf(name);
	}

	/**
	 * @return the indices of the non-categorical columns among the named ones (all columns when names
	 *         is null), or null when there are none
	 */
	public int[] chooseContinuousVariables(List<String> names) {
		List<String> candidates = names == null ? Arrays.asList(colNames) : names;
		int[] indices = candidates.stream().mapToInt(this::getColIndex)
				.filter(j -> j >= 0 && !isCategorical[j]).toArray();
		return indices.length == 0 ? null : indices;
	}

	/**
	 * Groups the rows that are equal in every selected column into one row, in ascending order of
	 * the selected values, followed by a members_count column.
	 * @return the aggregated table, or null when the source holds no rows
	 */
	public Table getAggregatedTable(int[] cols) {
		if (rows.length == 0)
			return null;
		Map<List<Object>, List<Integer>> groups = new TreeMap<>(DataSource::compareValues);
		for (int i = 0; i < rows.length; i++) {
			List<Object> values = new ArrayList<>();
			for (int col : cols)
				values.add(rows[i][col]);
			groups.computeIfAbsent(values, k -> new ArrayList<>()).add(i);
		}
		String[] names = new String[cols.length + 1];
		boolean[] categorical = new boolean[cols.length + 1];
		for (int j = 0; j < cols.length; j++) {
			names[j] = colNames[cols[j]];
			categorical[j] = isCategorical[cols[j]];
		}
		names[cols.length] = "members_count";
		return new Table(names, categorical, new ArrayList<>(groups.keySet()), new ArrayList<>(groups.values()));
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static int compareValues(List<Object> a, List<Object> b) {
		for (int j = 0; j < a.size(); j++) {
			int c = ((Comparable) a.get(j)).compareTo(b.get(j));
			if (c != 0)
				return c;
		}
		return 0;
	}
}
