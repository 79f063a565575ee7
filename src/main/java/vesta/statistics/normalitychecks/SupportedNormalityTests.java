package vesta.statistics.normalitychecks;

import java.util.Arrays;

import distributions.CDF_Normal;

// The normality tests that the batch means analysis can apply to the batch means
public enum SupportedNormalityTests {
	/**
	 * Anderson-Darling with mean and variance estimated from the sample: the statistic, corrected
	 * for the sample size, is turned into a p-value by D'Agostino and Stephens' approximation.
	 */
	ANDERSONDARLING {
		@Override
		public boolean isNormal(double[] sample, double alpha) {
			// Needs at least two values: the variance below divides by n - 1.
			int n = sample.length;
			double mean = 0, var = 0;
			for (double x : sample)
				mean += x / n;
			for (double x : sample)
				var += (x - mean) * (x - mean) / (n - 1);
			double[] z = new double[n];
			for (int i = 0; i < n; i++)
				z[i] = CDF_Normal.normp((sample[i] - mean) / Math.sqrt(var));
			// The sum pairs the i-th smallest z with the i-th largest, so z must be in ascending
			// order.
			Arrays.sort(z);
			double a2 = -n;
			for (int i = 0; i < n; i++)
				a2 -= (2.0 * i + 1) / n * (Math.log(z[i]) + Math.log(1 - z[n - 1 - i]));
			// Small-sample correction; for n = 10 the factor is 1 + 0.075 + 0.0225 = 1.0975.
			double a = a2 * (1 + 0.75 / n + 2.25 / ((double) n * n));
			double p;
			if (a >= 0.6)
				p = Math.exp(1.2937 - 5.709 * a + 0.0186 * a * a);
			else if (a >= 0.34)
				p = Math.exp(0.9177 - 4.279 * a - 1.38 * a * a);
			else if (a >= 0.2)
				p = 1 - Math.exp(-8.318 + 42.796 * a - 59.938 * a * a);
			else
				p = 1 - Math.exp(-13.436 + 101.14 * a - 223.73 * a * a);
			// Normality is rejected when p is at most alpha.
			return p > alpha;
		} // isNormal
	};

	// Whether the sample passes the test at level alpha
	public abstract boolean isNormal(double[] sample, double alpha);
}
