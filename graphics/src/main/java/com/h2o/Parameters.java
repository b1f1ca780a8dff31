package com.h2o;

import java.util.List;

/**
 * What a caller asks of a computation; a field left null takes the computation's default.
 */
public class Parameters {

	public List<String> variable_names;
	public Double alpha;
}
