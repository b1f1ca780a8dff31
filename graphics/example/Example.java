/*
 * Builds 40 rows in which row 7's height is forced to 250, far from the usual 10 to 29, then
 * prints the outliers of height alone, the outliers with every parameter left at its default, and
 * the chosen transformations.
 */
import com.h2o.Parameters;
import com.h2o.data.DataSource;
import com.h2o.graphics.Outliers;
import com.h2o.graphics.Transformations;

import java.util.List;

/** Asks for the outlying rows and the skewness-reducing transformations of a small data set. */
public class Example {

	public static void main(String[] args) {
		Object[][] rows = new Object[40][];
		for (int i = 0; i < rows.length; i++)
			rows[i] = new Object[] {i % 2 == 0 ? "a" : "b", 10.0 + i % 20, Math.exp(i / 8.0), i % 5};
		rows[7][1] = 250.0;
		DataSource dataSource = new DataSource(new String[] {"group", "height", "income", "children"}, rows);

		Parameters parameters = new Parameters();
		parameters.variable_names = List.of("height");
		System.out.println("outlying rows of height: " + new Outliers(dataSource).compute(parameters).row_indices);
		System.out.println("outlying rows: " + new Outliers(dataSource).compute(null).row_indices);
		System.out.println("transformations: " + new Transformations(dataSource).compute(null).transforms);
	}
}
