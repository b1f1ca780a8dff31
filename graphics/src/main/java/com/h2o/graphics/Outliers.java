/*
 * Flags outlying rows of the data source by how far each aggregated row lies from its nearest
 * neighbor. compute resolves the selected columns, asks the data source for an aggregated table,
 * keeps its non-categorical columns other than members_count, rescales them and measures
 * nearest-neighbor distances. One column uses gaps between sorted values, and several columns use
 * a full pairwise squared Euclidean search. Rows whose distance exceeds the bound from
 * Distributions.outlierUpperBound at the chosen alpha are returned as their member row lists.
 * indexMultivariateOutliers reads the aggregatedTable field, so it depends on compute having set
 * it first.
 */
package com.h2o.graphics;

import com.h2o.Globals;
import com.h2o.Parameters;
import com.h2o.data.DataSource;
import com.h2o.data.Table;
import com.h2o.results.OutliersResult;
import com.h2o.util.Distributions;
import com.h2o.util.Statistics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Flags outlying rows by their distance to the nearest neighbor.
 */

public class Outliers {

	DataSource dataSource;
	Table table;
	/**
	 * Set by each compute call and read afterwards by indexMultivariateOutliers.
	 */
	Table aggregatedTable;
	int nRows;
	int nCols;

	public Outliers(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public OutliersResult compute(Parameters parameters) {
		// Default significance level used when parameters give none; any value outside 1E-7 to
		// .999 is rejected below.
		double alpha = 0.01;
		List<String> selectedVariables = null;
		if (parameters != null) {
			if (parameters.variable_names != null)
				selectedVariables = parameters.variable_names;
			if (parameters.alpha != null)
				alpha = parameters.alpha;
		}
		if (alpha < 1E-7 || alpha > .999)
			throw new IllegalArgumentException("illegal value of alpha");

		OutliersResult outlier = new OutliersResult();

		// determine indices of selected variables
		int[] colIndices = null;
		int nVars = 0;
		// No selection means every column of the data source is used, in order.
		if (selectedVariables == null) {
			nVars = dataSource.getNumCols();
			colIndices = new int[nVars];
			for (int j = 0; j < nVars; j++)
				colIndices[j] = j;
		} else {
			nVars = selectedVariables.size();
			colIndices = new int[nVars];
			for (int j = 0; j < nVars; j++) {
				String varName = selectedVariables.get(j);
				colIndices[j] = dataSource.getColIndex(varName);
				if (colIndices[j] < 0)
					throw new IllegalArgumentException(
							"unable to locate variable in dataset");
			}
		}

		aggregatedTable = dataSource.getAggregatedTable(colIndices);
		// A missing aggregated table makes compute return null rather than an empty result.
		if (aggregatedTable == null)
			return null;

		// delete any categorical variables
		nRows = aggregatedTable.getNumRows();
		nCols = aggregatedTable.getNumCols();
		boolean[] isCategorical = aggregatedTable.isCategorical;
		String[] colNames = aggregatedTable.getColNames();
		// colIndices is reused to hold positions within the aggregated table, filled with the kept
		// numeric columns, so nc ends as the number of usable columns.
		colIndices = new int[nVars];
		int nc = 0;
		for (int j = 0; j < nVars; j++) {
			if (!isCategorical[j]) {
				if (!colNames[j].equals("members_count")) {
					colIndices[nc] = j;
					nc++;
				}
			}
		}
		nVars = nc;
		if (nVars < 1)
			return null;

		double[][] data = new double[nRows][nVars];
		Set<Double> values = new HashSet<Double>();
		for (int i = 0; i < nRows; i++) {
			for (int j = 0; j < nVars; j++) {
				data[i][j] = aggregatedTable.getDoubleValue(i,
						colIndices[j]);
				values.add(data[i][j]);
			}
		}

		List<List<Integer>> outlierIndices = new ArrayList<List<Integer>>();
		outlier.row_indices = new ArrayList<List<Integer>>();
		// Counts distinct values across all kept cells; with fewer than 10, for example 500 rows
		// drawn from {0..5}, an empty outlier list is returned and no distances are computed.
		if (values.size() < 10) { // not enough distinct values
			outlier.row_indices = outlierIndices;
			return outlier;
		}
		// Called for its effect on data, since its result is not kept, so all later distances use
		// the rescaled values.
		Statistics.unitize(data);

		double[] nearestNeighborDistances = null;
		if (nVars == 1) {
			double[] exemplars = new double[nRows];
			// members[i] holds the member rows of the i-th smallest exemplar, keeping the distance
			// index aligned with the right rows after sorting.
			ArrayList<Integer>[] members = new ArrayList[nRows];
			// the neighbor pass needs the exemplars in ascending order, with their members alongside
			Integer[] order = Statistics.ascendingOrder(Arrays.stream(data).mapToDouble(row -> row[0]).toArray());
			for (int i = 0; i < nRows; i++) {
				members[i] = new ArrayList<Integer>();
				List<Integer> member = aggregatedTable.memberIndices.get(order[i]);
				for (int j = 0; j < member.size(); j++)
					members[i].add(member.get(j));
				exemplars[i] = data[order[i]][0];

			}
			nearestNeighborDistances = computeDistancesToNearestNeighbor(exemplars);
			double bound = Distributions.outlierUpperBound(nearestNeighborDistances, null, alpha);
			outlierIndices = indexUnivariateOutliers (nearestNeighborDistances, bound, members);
		} else {
			nearestNeighborDistances = computeDistancesToNearestNeighbor(data);
			double bound = Distributions.outlierUpperBound(nearestNeighborDistances, null, alpha);
			outlierIndices = indexMultivariateOutliers (nearestNeighborDistances, bound);
		}
		if (outlierIndices != null)
			outlier.row_indices = outlierIndices;

		return outlier;
	}
    
    
	/**
	 * Returns no outliers when the bound is missing; otherwise each exemplar whose gap exceeds the
	 * bound contributes its whole member list.
	 */
	private List<List<Integer>> indexUnivariateOutliers(double[] nearestNeighborDistances, 
			                                             double bound,
			                                             List <Integer> [] nonEmptyMembers) {
		List<List<Integer>> outlierIndices = new ArrayList<List<Integer>>();
		if (Globals.isMissing(bound))
			return outlierIndices;
		for (int i = 0; i < nearestNeighborDistances.length; i++) {
			if (nearestNeighborDistances[i] > bound) {
				List <Integer> members = nonEmptyMembers[i];
				outlierIndices.add(members);
			}
		}
		return outlierIndices;
	}

	
	/**
	 * Distance index i is taken as aggregated row i; without member indices the row index itself
	 * stands in a one-element list.
	 */
	private List<List<Integer>> indexMultivariateOutliers(double[] nearestNeighborDistances, 
									                    double bound) {
		List<List<Integer>> outlierIndices = new ArrayList<List<Integer>>();
		if (Globals.isMissing(bound)) { // if no outliers
			return outlierIndices;
		}
		for (int i = 0; i < nearestNeighborDistances.length; i++) {
			if (nearestNeighborDistances[i] > bound) {
				List<Integer> member = new ArrayList<Integer>();
				if (aggregatedTable.memberIndices != null)
					member = aggregatedTable.memberIndices.get(i);
				else
					member.add(i);
				outlierIndices.add(member);
			}
		}
		return outlierIndices;
	}

	/**
	 * Needs ascending input with at least two values; each point takes the smaller of its two
	 * gaps, and the ends take their single gap. Example: [0, 1, 3, 10] gives [1, 1, 2, 7].
	 */
	private double[] computeDistancesToNearestNeighbor(double[] data) {
		int n = data.length;
		double[] distancesToNearestNeighbor = new double[n];
		distancesToNearestNeighbor[0] = data[1] - data[0];
		distancesToNearestNeighbor[n - 1] = data[n - 1] - data[n - 2];
		for (int i = 1; i < n - 1; i++)
			distancesToNearestNeighbor[i] = Math.min(data[i] - data[i - 1],
					data[i + 1] - data[i]);
		return distancesToNearestNeighbor;
	}

	/**
	 * Brute-force pass comparing every row with every other, quadratic in the row count; the
	 * square root turns squared distances into Euclidean ones.
	 */
	private double[] computeDistancesToNearestNeighbor(double[][] data) {
		int n = data.length;
		double[] distancesToNearestNeighbor = new double[n];
		for (int i = 0; i < n; i++)
			distancesToNearestNeighbor[i] = Math
					.sqrt(findDistanceToNearestNeighbor(data, i));
		return distancesToNearestNeighbor;
	}

	/**
	 * Skips the row itself, so duplicate rows give 0 and a one-row input gives positive infinity.
	 */
	private double findDistanceToNearestNeighbor(double[][] x, int index) {
		double[] d, e;
		double smallestDistance = Double.POSITIVE_INFINITY;
		e = x[index];
		for (int i = 0; i < x.length; i++) {
			if (i == index)
				continue;
			d = x[i];
			double distance = Statistics.distance(d, e, "squared_euclidean");
			if (distance < smallestDistance)
				smallestDistance = distance;
		}
		return smallestDistance;
	}

}
