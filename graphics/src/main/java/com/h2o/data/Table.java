package com.h2o.data;

import java.util.List;

/**
 * Aggregated rows of a DataSource: the selected columns, then members_count, the number of source
 * rows that each row stands for.
 */
public class Table {

	public boolean[] isCategorical;
	/** the source row indices of each row */
	public List<List<Integer>> memberIndices;
	private final String[] colNames;
	private final List<List<Object>> rows;

	Table(String[] colNames, boolean[] isCategorical, List<List<Object>> rows, List<List<Integer>> memberIndices) {
		this.colNames = colNames;
		this.isCategorical = isCategorical;
		this.rows = rows;
		this.memberIndices = memberIndices;
	}

	public int getNumRows() {
		return rows.size();
	}

	public int getNumCols() {
		return colNames.length;
	}

	public String[] getColNames() {
		return colNames;
	}

	public double getDoubleValue(int row, int col) {
		return col == colNames.length - 1 ? getCount(row) : (Double) rows.get(row).get(col);
	}

	/** @return {min, max} of the column */
	public double[] getDataLimits(int col) {
		double[] limits = {Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY};
		for (int i = 0; i < rows.size(); i++) {
			double value = getDoubleValue(i, col);
			limits[0] = Math.min(limits[0], value);
			limits[1] = Math.max(limits[1], value);
		}
		return limits;
	}

	public boolean isIntegerColumn(int col) {
		for (int i = 0; i < rows.size(); i++) {
			double value = getDoubleValue(i, col);
			if (value != Math.rint(value))
				return false;
		}
		return true;
	}

	public int getCount(int row) {
		return memberIndices.get(row).size();
	}

	public int getFrequencyWeightedNumRows() {
		int n = 0;
		for (List<Integer> members : memberIndices)
			n += members.size();
		return n;
	}
}
