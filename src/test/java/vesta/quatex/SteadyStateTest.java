/*
 * Checks the steady-state analyses on the coin model. analyse writes the query to s.quatex and
 * runs it with horizon 0, two servers, four seeds, alpha 0.05, delta 0.1, a cap of 500 and a pilot
 * warm-up of 200. It then appends the chosen analysis and its options after -analysis. A last test
 * checks mser5 on a series whose warm-up is known.
 */
package vesta.quatex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import vesta.Cli;

// y has the stationary mean 2, after a transient from 10; x is 1 with probability 0.3 in each state
public class SteadyStateTest {
	private static String analyse(String query, String... analysis) throws Exception {
		String[] args = { "-c", "-f", Cli.write("s.quatex", query), "-sd", "example.CoinState", "-otherParams", "-horizon 0", "-l", "2", "-sots", "4",
				"-a", "0.05", "-d1", "0.1", "-ms", "500", "-pilotWarmup", "200", "-analysis" };
		String[] all = java.util.Arrays.copyOf(args, args.length + analysis.length);
		System.arraycopy(analysis, 0, all, args.length, analysis.length);
		return Cli.run(all);
	}

	private static final String Y = "eval E[ s.rval(\"y\") ] ;";

	@Test
	public void eachAnalysisFindsTheStationaryMean() throws Exception {
		for (String[] a : new String[][] { { "manualBM", "-warmupSteps", "[20]" }, { "autoBM", "-warmupSteps", "[20]" },
				{ "manualRD", "-warmupSteps", "[20]" }, { "autoRD" } }) {
			String out = analyse(Y, a);
			// The lower bound must lie within 0.1 below 2, and the number after the first ", " in
			// the output must be at least 2.
			assertTrue(out, Cli.number(out, "in [") <= 2 && Cli.number(out, "in [") + 0.1 >= 2 && 2 <= Cli.number(out, ", "));
		}
		assertTrue(analyse(Y, "warmup").contains("E[ s.rval(\"y\") ]: warm-up of "));
	}

	@Test
	public void batchesDoubleUntilNormalUnlessTheVarianceIsSmall() throws Exception {
		String x = "eval E[ s.rval(\"x\") ] ;";
		String doubled = analyse(x, "autoBM", "-ibs", "1");
		assertTrue(doubled, doubled.contains("batches of [") && !doubled.contains("batches of [1] steps"));
		assertTrue(analyse(x, "manualBM", "-ibs", "1").contains("batches of [1] steps"));
		// The variance of x is 0.3 * 0.7 = 0.21. With a minimum variance of 1, the batches stay at
		// 1 step instead of doubling.
		assertTrue(analyse(x, "autoBM", "-ibs", "1", "-minVarAndersonDarling", "1").contains("batches of [1] steps"));
	}

	@Test
	public void warmupOfAKnownTransient() {
		double[] series = new double[1000];
		for (int t = 0; t < series.length; t++)
			series[t] = t < 100 ? 50 - t / 2.0 : t % 2;
		assertEquals(100, NewQuatexEvaluator.mser5(series), 5);
	}
}
