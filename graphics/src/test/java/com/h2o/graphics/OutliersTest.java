/*
 * Checks which rows Outliers reports on a fixed 30-row source, where group cycles g0, g1 and g2
 * and few takes only the five values 0 to 4, and that an unknown name or an extreme alpha throws
 * IllegalArgumentException.
 */
package com.h2o.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.h2o.Parameters;
import com.h2o.data.DataSource;

import java.util.List;

import org.junit.Test;

public class OutliersTest {

	/** x takes 0 to 14 twice over, but rows 5 and 20 hold 60; y is 0 in rows 0 to 14 and 1 after */
	static final DataSource dataSource;
	static {
		Object[][] rows = new Object[30][];
		for (int i = 0; i < rows.length; i++)
			rows[i] = new Object[] {"g" + i % 3, i % 15 == 5 ? 60 : i % 15, i / 15, i % 5};
		dataSource = new DataSource(new String[] {"group", "x", "y", "few"}, rows);
	}

	static Parameters parameters(Double alpha, String... names) {
		Parameters parameters = new Parameters();
		// No names leaves variable_names null, so the column choice falls to the default.
		parameters.variable_names = names.length == 0 ? null : List.of(names);
		parameters.alpha = alpha;
		return parameters;
	}

	@Test
	public void oneVariableReportsAllMemberRowsOfAFarValue() {
		// With x alone, rows 5 and 20 share the aggregated row x = 60, so both come back in one
		// member list.
		assertEquals(List.of(List.of(5, 20)), new Outliers(dataSource).compute(parameters(null, "x")).row_indices);
		// grouped by the categorical column first, the x values come out of order
		assertEquals(List.of(List.of(5, 20)), new Outliers(dataSource).compute(parameters(null, "group", "x")).row_indices);
	}

	@Test
	public void severalVariablesReportOutlyingRowsWithoutCategoricalColumns() {
		// Adding y splits x = 60 into the two aggregated rows (60, 0) and (60, 1), each reported
		// on its own; naming group as well changes nothing.
		assertEquals(List.of(List.of(5), List.of(20)),
				new Outliers(dataSource).compute(parameters(null, "group", "x", "y")).row_indices);
		assertEquals(List.of(List.of(5), List.of(20)),
				new Outliers(dataSource).compute(parameters(null, "x", "y")).row_indices);
	}

	@Test
	public void fewerThanTenDistinctValuesGiveNoOutliers() {
		assertEquals(List.of(), new Outliers(dataSource).compute(parameters(null, "few")).row_indices);
	}

	@Test
	public void unknownVariablesAndAlphaOutsideItsRangeAreRejected() {
		assertThrows(IllegalArgumentException.class, () -> new Outliers(dataSource).compute(parameters(null, "z")));
		assertThrows(IllegalArgumentException.class, () -> new Outliers(dataSource).compute(parameters(1E-8)));
		assertThrows(IllegalArgumentException.class, () -> new Outliers(dataSource).compute(parameters(.9999)));
	}
}
