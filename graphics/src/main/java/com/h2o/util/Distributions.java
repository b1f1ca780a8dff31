package com.h2o.util;

import com.h2o.Globals;

public class Distributions {

	/**
	 * Fits an exponential distribution to the distances from their lower half, so that outliers do
	 * not inflate it, and returns the distance that is exceeded with probability alpha.
	 * @param weights the weight of each distance, or null for equal weights
	 * @return the bound, or the missing value when the distances give no scale
	 */
	public static double outlierUpperBound(double[] distances, double[] weights, double alpha) {
		double total = 0;
		for (int i = 0; i < distances.length; i++)
			total += weights == null ? 1 : weights[i];
		double sum = 0, lowerHalf = 0;
		for (int i : Statistics.ascendingOrder(distances)) {
			if (lowerHalf >= total / 2)
				break;
			double weight = weights == null ? 1 : weights[i];
			sum += weight * distances[i];
			lowerHalf += weight;
		}
		double lowerHalfMean = sum / lowerHalf;
		if (!(lowerHalfMean > 0 && lowerHalfMean < Double.POSITIVE_INFINITY))
			return Globals.MISSING_VALUE;
		// below its median, an exponential with rate r has mean (1 - ln 2) / r
		double rate = (1 - Math.log(2)) / lowerHalfMean;
		return -Math.log(alpha) / rate;
	}
}
