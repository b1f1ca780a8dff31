/*
 * Suggests a log, square-root or inverse transform for each continuous variable whose weighted
 * robust skewness is too large. For each variable chosen by the data source it fetches a
 * one-column aggregated table and skips variables with negative values or narrow integer ranges.
 * It then compares the absolute skewness of each candidate transform against a sample-size bound
 * and records the best candidate, or "none", in transforms. The returned object is the result
 * field, so repeated compute calls on one instance share it.
 */
package com.h2o.graphics;

import com.h2o.Parameters;
import com.h2o.data.DataSource;
import com.h2o.data.Table;
import com.h2o.results.TransformationsResult;
import com.h2o.util.Statistics;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Recommends skewness-reducing transformations for continuous variables.
 */

public class Transformations {

	DataSource dataSource;
	Table table;
	Table aggregatedTable;
	int nRows;
	int nCols;
	/**
	 * Created once per instance and returned by every compute call.
	 */
	TransformationsResult result = new TransformationsResult();

	public Transformations(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public TransformationsResult compute(Parameters parameters) {
		List<String> selectedVariables = null;
		if (parameters != null) {
			if (parameters.variable_names != null)
				selectedVariables = parameters.variable_names;
		}

		int[] continuousVariableIndices = dataSource.chooseContinuousVariables(selectedVariables);
		Map<String, String> transforms = new HashMap<String, String>();
		Map<String, String> deletions = new HashMap<String, String>();
		if (continuousVariableIndices == null) {
			result.transforms = transforms;
			result.deletions = deletions;
			return result;
		}

		String[] colNames = dataSource.getColNames();
		int nVars = continuousVariableIndices.length;
		// This first fetch only checks that aggregation works; the loop fetches each variable's
		// table again.
		aggregatedTable = dataSource.getAggregatedTable(new int [] {continuousVariableIndices[0]});
		if (aggregatedTable == null)
			return result;


		/*
		 * Rule of Thumb: |mu3| greater than .5 * Sqrt( .0379 + 9.953593/n) suggests needing to transform.
		 */

		for (int j = 0; j < nVars; j++) { // test transformations
			aggregatedTable = dataSource.getAggregatedTable(new int [] {continuousVariableIndices[j]});
			// limits[0] is compared with zero and limits[1] - limits[0] is used as the range.
			double [] limits = aggregatedTable.getDataLimits(0);
			/*
			 * suppress transformation recommendation if data contain negative values
			 * or integer values with small ranges, which can arise, for example, from count attributes 
			 */
			if (limits[0] < 0)
				continue;
			if (aggregatedTable.isIntegerColumn(0)) {
				// An integer column spanning 1 to 8 has range 7 and is skipped.
				if (limits[1] - limits[0] < 10)
					continue;
			}
			nRows = aggregatedTable.getNumRows();
			nCols = aggregatedTable.getNumCols();
			// Frequency-weighted row count, so the bound reflects the original sample size rather
			// than the number of aggregated rows.
			double n = aggregatedTable.getFrequencyWeightedNumRows();
			double [] x = new double [nRows];
			double [] counts = new double [nRows];
			int colIndex = 0;
			String colName = colNames[continuousVariableIndices[j]];
			
			for (int i = 0; i < nRows; i++) {
				x[i] = aggregatedTable.getDoubleValue(i, colIndex);
				counts[i] = aggregatedTable.getCount(i);
			}

			// Each aggregated value is weighted by its count.
			double skewness = Statistics.robustSkewness(x, counts);
			// For n = 100 the bound is .5 * sqrt(.0379 + .0995), about 0.185.
			double skewnessBound = .5 * Math.sqrt(.0379 + 9.953593/n);
			if (Math.abs(skewness) > skewnessBound) { // try transformations
				double minSkewness = Double.POSITIVE_INFINITY;
				// Stays "none" when no candidate brings absolute skewness below the bound, so a
				// skewed variable still gets an entry.
				String bestTransform = "none";

				String transform = "log";
				double trySkewness = tryTransform(x, counts, transform);
				// A candidate must beat both the best so far and the bound; with strict comparison
				// a tie keeps the earlier one, so log wins over square root.
				if (trySkewness < minSkewness && trySkewness < skewnessBound) {
					minSkewness = trySkewness;
					bestTransform = transform;
				}
				transform = "square_root";
				trySkewness = tryTransform(x, counts, transform);
				if (trySkewness < minSkewness && trySkewness < skewnessBound) {
					minSkewness = trySkewness;
					bestTransform = transform;
				}
				transform = "inverse";
				trySkewness = tryTransform(x, counts, transform);
				if (trySkewness < minSkewness && trySkewness < skewnessBound) {
					minSkewness = trySkewness;
					bestTransform = transform;
				}
				transforms.put(colName, bestTransform);
			}
		}
		result.transforms = transforms;
		result.deletions = deletions;
		return result;
	}

	/**
	 * Returns the absolute skewness so it can be compared directly with the positive bound; an
	 * unrecognized transform name leaves y all zeros.
	 */
	private double tryTransform(double[] x, double [] counts, String transform) {
		double[] y = new double[x.length];
		for (int i = 0; i < x.length; i++) {
			if (transform.equals("log"))
				y[i] = Math.log(x[i]);
			else if (transform.equals("square_root"))
				y[i] = Math.sqrt(x[i]);
			else if (transform.equals("inverse"))
				y[i] = 1/x[i];
		}
		double skewness = Statistics.robustSkewness(y, counts);
		return Math.abs(skewness);
	}

}
