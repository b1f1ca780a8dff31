/*
 * Checks Transformations on 40 rows indexed t = 1 to 40, whose columns grow as exp(t/8), t³, 1/t
 * and exp(exp(t/8)) to give different skews, beside a symmetric t, a column that starts negative,
 * a three-valued integer column and a categorical one.
 */
package com.h2o.graphics;

import static org.junit.Assert.assertEquals;

import com.h2o.Parameters;
import com.h2o.data.DataSource;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class TransformationsTest {

	static final DataSource dataSource;
	static {
		Object[][] rows = new Object[40][];
		for (int i = 0; i < rows.length; i++) {
			double t = i + 1;
			rows[i] = new Object[] {Math.exp(t / 8), t * t * t, 1 / t, Math.exp(Math.exp(t / 8)), t,
					Math.exp(t / 8) - 2, i < 11 ? 1 : i < 29 ? 2 : 6, "c" + i * i};
		}
		dataSource = new DataSource(new String[] {"income", "volume", "rate", "steep", "symmetric", "negative",
				"children", "category"}, rows);
	}

	@Test
	public void rightSkewedColumnGetsLog() {
		Parameters parameters = new Parameters();
		parameters.variable_names = List.of("income");
		assertEquals(Map.of("income", "log"), new Transformations(dataSource).compute(parameters).transforms);
	}

	@Test
	public void skewedColumnsGetTheBestTransformationUnlessNegativeNarrowIntegerOrCategorical() {
		// Only the four skewed positive columns get an entry; symmetric, negative, children and
		// category get none, and steep's entry is none.
		assertEquals(Map.of("income", "log", "volume", "square_root", "rate", "inverse", "steep", "none"),
				new Transformations(dataSource).compute(null).transforms);
	}
}
