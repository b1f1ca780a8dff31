package com.h2o.results;

import java.util.Map;

public class TransformationsResult {

	/** the recommended transformation of each skewed variable, by name */
	public Map<String, String> transforms;
	public Map<String, String> deletions;
}
