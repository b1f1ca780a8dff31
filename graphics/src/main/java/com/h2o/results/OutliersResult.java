package com.h2o.results;

import java.util.List;

public class OutliersResult {

	/** the member row indices of each outlying aggregated row */
	public List<List<Integer>> row_indices;
}
