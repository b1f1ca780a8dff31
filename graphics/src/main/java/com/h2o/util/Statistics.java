/*
 * Numeric helpers over double arrays: rescaling columns, squared Euclidean distance, sorting
 * indices by value, and a quartile skewness that treats each value as repeated by its count
 * without expanding the array, because quantile and orderStatistic walk the sorted indices and add
 * up counts.
 */
package com.h2o.util;

import java.util.Arrays;
import java.util.Comparator;

public class Statistics {

	/** Rescales each column in place to [0, 1]; a constant column becomes 0. */
	public static void unitize(double[][] x) {
		// Needs at least one row, since x[0] is read first.
		for (int j = 0; j < x[0].length; j++) {
			double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
			for (double[] row : x) {
				min = Math.min(min, row[j]);
				max = Math.max(max, row[j]);
			}
			for (double[] row : x)
				row[j] = max > min ? (row[j] - min) / (max - min) : 0;
		}
	}

	public static double distance(double[] a, double[] b, String type) {
		if (!type.equals("squared_euclidean"))
			throw new IllegalArgumentException("unknown distance: " + type);
		double sum = 0;
		for (int i = 0; i < a.length; i++)
			sum += (a[i] - b[i]) * (a[i] - b[i]);
		return sum;
	}

	/**
	 * The quartile skewness (Q3 + Q1 - 2 Q2) / (Q3 - Q1) of the values, each repeated by its count.
	 */
	public static double robustSkewness(double[] x, double[] counts) {
		Integer[] order = ascendingOrder(x);
		double total = 0;
		for (double count : counts)
			total += count;
		double q1 = quantile(x, counts, order, total, .25);
		double q2 = quantile(x, counts, order, total, .5);
		double q3 = quantile(x, counts, order, total, .75);
		// Example: quartiles 1, 2 and 5 give (5 + 1 − 4) / 4 = 0.5, a right skew; Q1 = Q3 forces
		// Q2 to match, giving 0/0 = NaN.
		return (q3 + q1 - 2 * q2) / (q3 - q1);
	}

	public static Integer[] ascendingOrder(double[] x) {
		Integer[] order = new Integer[x.length];
		for (int i = 0; i < x.length; i++)
			order[i] = i;
		Arrays.sort(order, Comparator.comparingDouble(i -> x[i]));
		return order;
	}

	/** interpolates between the order statistics of the values repeated by their counts */
	private static double quantile(double[] x, double[] counts, Integer[] order, double total, double p) {
		// 0-based position in the expanded sorted sample: a total of 5 and p = .25 give 1.0, the
		// second value.
		double position = (total - 1) * p;
		int below = (int) Math.floor(position);
		double lower = orderStatistic(x, counts, order, below);
		return lower + (position - below) * (orderStatistic(x, counts, order, below + 1) - lower);
	}

	private static double orderStatistic(double[] x, double[] counts, Integer[] order, int k) {
		double seen = 0;
		for (int i : order) {
			seen += counts[i];
			// k counts from 0, so it falls in the first value whose running count exceeds it:
			// counts 2 and 3 put k = 0 and 1 on the first value and k = 2 to 4 on the second.
			if (k < seen)
				return x[i];
		}
		return x[order[order.length - 1]];
	}
}
