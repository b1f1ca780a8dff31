/*
 * Marks a missing number as NaN; test for it with isMissing, since NaN never equals itself.
 */
package com.h2o;

public class Globals {

	public static final double MISSING_VALUE = Double.NaN;

	public static boolean isMissing(double x) {
		return Double.isNaN(x);
	}
}
