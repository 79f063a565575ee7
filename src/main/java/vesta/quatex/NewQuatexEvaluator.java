package vesta.quatex;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.math3.distribution.TDistribution;
import org.eclipse.ui.console.MessageConsoleStream;

import cern.jet.random.engine.MersenneTwister;
import vesta.NewVesta;
import vesta.SimulationServer;
import vesta.SimulationServer.Request;
import vesta.SimulationServer.Task;
import vesta.mc.AnyException;
import vesta.mc.InfoMultiQuery;
import vesta.mc.NewState;
import vesta.mc.OneStepOrWholeSimulation;
import vesta.multiquatex.ast.queries.IMultiQuaTExQuery;
import vesta.statistics.normalitychecks.SupportedNormalityTests;

/**
 * Estimates the evaluations of a MultiQuaTEx query: by independent simulations on the servers
 * (with replication-deletion or warm-up estimation for the steady state), or by batch means on one
 * long local run. Each evaluation is estimated until its confidence interval at level 1-alpha is
 * no wider than its delta, or the maximum number of simulations (or batches) is reached.
 */
public class NewQuatexEvaluator {

	public static String eval(int seedOfTheSeeds, OneStepOrWholeSimulation oneStepOrWhole, String model, String otherParams, String formulaRead,
			final IMultiQuaTExQuery query, double alpha, double delta1, String params, String[] servers, int kfactor, String classNameOfStateEvaluator,
			int numberOfSimulationsOfABlock, String classNameOfStateDescriptor, double[] resProb, InfoMultiQuery info, int maxSim, double[] deltas,
			boolean verbose, int intermediateResults, String formattedDate, String outputPath, MessageConsoleStream out, int pilotWarmup, int ibs,
			int numBatches, double minVarAndersonDarling, SupportedNormalityTests normalityTest, int warmupMultiplier, int[] stepsManualRD,
			int[] givenLastStepsOfWarmup, boolean printAllSamples) {
		// resProb fixes n; the mask, the samples, deltas and each result row are indexed by it.
		final int n = resProb.length;
		// All run seeds come from this one generator in order, so the same seedOfTheSeeds and
		// block sizes give the same seeds. Pilot seeds are drawn first and shift all later ones.
		MersenneTwister seeds = new MersenneTwister(seedOfTheSeeds);
		final boolean[] active = new boolean[n];
		Arrays.fill(active, true);
		Task task;
		if (info.isWarmup() || info.isAutoReplDel() || info.isManualReplDel()) {
			// With manual replication-deletion the given steps are the warm-ups, and no pilot runs
			// are made.
			int[] warmup = stepsManualRD;
			if (!info.isManualReplDel()) {
				// pilot runs, one on each server, observed in each of their first pilotWarmup states
				Request pilot = new Request(classNameOfStateDescriptor, classNameOfStateEvaluator, model, otherParams,
						observeSeries(query, n, pilotWarmup));
				Object[] runs = SimulationServer.run(servers, pilot, nextSeeds(seeds, servers.length));
				warmup = new int[n];
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < n; i++) {
					double[] series = new double[pilotWarmup];
					for (Object run : runs)
						for (int t = 0; t < pilotWarmup; t++)
							series[t] += ((double[][]) run)[t][i] / runs.length;
					warmup[i] = mser5(series);
					sb.append(info.describe(i) + ": warm-up of " + warmup[i] + " steps (MSER-5 over " + runs.length + " pilot runs of " + pilotWarmup
							+ " steps)\n");
				} // for
				// A warm-up analysis ends here with the report; no estimate is made.
				if (info.isWarmup())
					return output(sb.toString(), formattedDate, outputPath);
				NewVesta.print(out, sb.toString());
			} // if
			// replication-deletion: each run drops its warm-up and its sample is the mean over the next warmupMultiplier x warm-up steps
			final int[] from = warmup;
			final int[] to = new int[n];
			int steps = 0;
			for (int i = 0; i < n; i++) {
				// Example: a warm-up of 20 with multiplier 4 averages steps 20 to 99. A warm-up of
				// 0 still averages one step.
				to[i] = from[i] + Math.max(1, warmupMultiplier * from[i]);
				// Each run simulates up to the largest to, so one series covers every evaluation's
				// window.
				steps = Math.max(steps, to[i]);
			} // for
			final Task series = observeSeries(query, n, steps);
			task = new Task() {
				private static final long serialVersionUID = 1L;

				// Every evaluation is observed in each run here; the mask only decides which
				// samples are kept.
				public Object run(NewState state) {
					double[][] observed = (double[][]) series.run(state);
					double[] means = new double[n];
					for (int i = 0; i < n; i++) {
						for (int t = from[i]; t < to[i]; t++)
							means[i] += observed[t][i] / (to[i] - from[i]);
					} // for
					return means;
				}
			};
		} else {
			// the mask is sent with each block, so the evaluations already done are not computed again
			task = new Task() {
				private static final long serialVersionUID = 1L;

				public Object run(NewState state) {
					return query.evaluate(state, oneStepOrWhole, active);
				}
			};
		} // if-else
		Request request = new Request(classNameOfStateDescriptor, classNameOfStateEvaluator, model, otherParams, task);

		List<List<Double>> samples = new ArrayList<List<Double>>();
		for (int i = 0; i < n; i++)
			samples.add(new ArrayList<Double>());
		int sims = 0, blocks = 0;
		while (sims < maxSim && count(active) > 0) {
			// At least one simulation, and never past maxSim: with maxSim 100 and blocks of 30,
			// the blocks are 30, 30, 30 and 10.
			int size = Math.min(Math.max(1, numberOfSimulationsOfABlock), maxSim - sims);
			Object[] results = SimulationServer.run(servers, request, nextSeeds(seeds, size));
			for (Object r : results) {
				for (int i = 0; i < n; i++) {
					if (active[i])
						samples.get(i).add(((double[]) r)[i]);
				} // for
				if (printAllSamples)
					NewVesta.println(out, "Sample: " + Arrays.toString((double[]) r));
			} // for
			sims += size;
			blocks++;
			for (int i = 0; i < n; i++) {
				if (active[i]) {
					double[] mh = meanAndHalfWidth(toArray(samples.get(i)), alpha);
					// Estimates are updated after every block, so intermediate output shows
					// current values.
					resProb[i] = mh[0];
					info.getCi()[i] = mh[1];
					info.getYNSamples(0)[i] = samples.get(i).size();
					// Closes once there are two samples and a half-width of at most delta/2, so
					// the whole interval is no wider than delta. A closed evaluation never
					// reopens, and its samples stop growing.
					active[i] = !(samples.get(i).size() > 1 && mh[1] <= delta(deltas, delta1, i) / 2);
				} // if
			} // for
			if (verbose)
				NewVesta.println(out, "Simulations performed: " + sims + ", evaluations still open: " + count(active));
			// intermediateResults of 0 or less turns intermediate output off.
			if (intermediateResults > 0 && blocks % intermediateResults == 0)
				NewVesta.print(out, "Intermediate results after " + sims + " simulations:\n" + results(info, resProb, "samples"));
		} // while
		double[][] all = new double[n][];
		for (int i = 0; i < n; i++)
			all[i] = toArray(samples.get(i));
		info.setResults(resProb, all);
		return output(results(info, resProb, "samples"), formattedDate, outputPath);
	} // eval

	/**
	 * Batch means on one long run of the preloaded simulator, or of one built here: for each
	 * evaluation, its given warm-up is dropped and the rest is cut into batches, added one at a time
	 * until the interval meets delta or maxSim batches are reached. The automatic analysis first
	 * doubles the batch size until the batch means pass the normality test.
	 */
	public static String evalBatchMeans(int seedOfTheSeeds, OneStepOrWholeSimulation oneStepOrWhole, String model, String otherParams,
			IMultiQuaTExQuery query, double alpha, double delta1, String classNameOfStateEvaluator, String classNameOfStateDescriptor,
			double[] resProb, InfoMultiQuery info, int maxSim, double[] deltas, boolean verbose, int intermediateResults, String formattedDate,
			String outputPath, MessageConsoleStream out, double minVarAndersonDarling, SupportedNormalityTests normalityTest, int ibs,
			int numBatches, int warmupMultiplier, int[] givenLastStepsOfWarmup, String nameOfTheJar, NewState preLoadedSimulatorState) {
		// A preloaded state belongs to the caller and is kept. One built here is destroyed in the
		// finally block, even on failure.
		NewState state = preLoadedSimulatorState != null ? preLoadedSimulatorState
				: SimulationServer.buildState(classNameOfStateDescriptor, classNameOfStateEvaluator, model, otherParams);
		try {
			state.setSeeds(new ArrayList<Integer>(Arrays.asList(new MersenneTwister(seedOfTheSeeds).nextInt())));
			state.duplicate();
			// One run serves all evaluations: each state's observations of all of them are kept,
			// so a later evaluation reuses the prefix and only extends it.
			List<double[]> run = new ArrayList<double[]>(); // the observations of each state
			int[] batchSizes = new int[resProb.length];
			for (int i = 0; i < resProb.length; i++) {
				int warmup = givenLastStepsOfWarmup != null ? givenLastStepsOfWarmup[i] : 0;
				int size = ibs;
				// Starts from the batch count the caller left in info, which is overwritten with
				// the final count.
				int batches = info.getYNSamples(0)[i];
				double[] means = batchMeans(run, state, query, i, warmup, size, batches);
				// A variance below minVarAndersonDarling skips the test. The batch count stays
				// fixed while doubling, so the span after warm-up doubles: ibs 100 with 30 batches
				// needs 3000 steps, then 6000.
				while (info.isAutoBatchMeans() && variance(means) >= minVarAndersonDarling && !normalityTest.isNormal(means, alpha)) {
					size *= 2;
					means = batchMeans(run, state, query, i, warmup, size, batches);
					if (verbose)
						NewVesta.println(out, info.describe(i) + ": batch size doubled to " + size);
				} // while
				double[] mh = meanAndHalfWidth(means, alpha);
				// Here maxSim limits batches, not simulations.
				while (mh[1] > delta(deltas, delta1, i) / 2 && batches < maxSim) {
					batches++;
					means = batchMeans(run, state, query, i, warmup, size, batches);
					mh = meanAndHalfWidth(means, alpha);
				} // while
				resProb[i] = mh[0];
				info.getCi()[i] = mh[1];
				info.getYNSamples(0)[i] = batches;
				batchSizes[i] = size;
			} // for
			info.setResults(resProb, null);
			return output(results(info, resProb, "batches of " + Arrays.toString(batchSizes) + " steps"), formattedDate, outputPath);
		} finally {
			if (preLoadedSimulatorState == null)
				state.destroyState();
		} // try
	} // evalBatchMeans

	// Each server performs one whole simulation and returns the simulator's final state
	public static String[] performSimulations(int seedOfTheSeeds, final OneStepOrWholeSimulation oneStepOrWhole, String model, String otherParams,
			String params, String[] servers, MessageConsoleStream out) {
		Task task = new Task() {
			private static final long serialVersionUID = 1L;

			public Object run(NewState state) {
				// In whole mode last() comes first, and the loop finishes whatever remains.
				if (oneStepOrWhole == OneStepOrWholeSimulation.WHOLESIMULATION)
					state.last();
				while (!state.isLastStateAlreadyComputed())
					state.next();
				return state.toString() + "\n";
			}
		};
		Request request = new Request(NewVesta.getClassNameOfStateDescriptor(), NewVesta.getClassNameOfStateEvaluator(), model, otherParams, task);
		Object[] results = SimulationServer.run(servers, request, nextSeeds(new MersenneTwister(seedOfTheSeeds), servers.length));
		// Every result must be a String, or the copy throws ArrayStoreException.
		return Arrays.copyOf(results, results.length, String[].class);
	} // performSimulations

	public static int[] nextSeeds(MersenneTwister seeds, int n) {
		int[] s = new int[n];
		for (int i = 0; i < n; i++)
			s[i] = seeds.nextInt();
		return s;
	} // nextSeeds

	// Observes every evaluation in each of the first steps states of a simulation: [step][evaluation]
	private static Task observeSeries(final IMultiQuaTExQuery query, final int n, final int steps) {
		return new Task() {
			private static final long serialVersionUID = 1L;

			public Object run(NewState state) {
				double[][] observed = new double[steps][];
				// Each row is observed before its step, so row 0 is the initial state.
				for (int t = 0; t < steps; t++)
					observed[t] = observeAndStep(query, n, state);
				return observed;
			}
		};
	} // observeSeries

	// Observes every evaluation in the current state, then advances the simulation one step
	private static double[] observeAndStep(IMultiQuaTExQuery query, int n, NewState state) {
		double[] observed = new double[n];
		for (int i = 0; i < n; i++)
			observed[i] = query.observe(i, state);
		state.next();
		return observed;
	} // observeAndStep

	/**
	 * MSER-5: the series is cut into batches of 5; the warm-up is the number of leading batches
	 * (at most half) whose deletion minimises the variance of the rest over its squared length.
	 */
	public static int mser5(double[] series) {
		// Trailing length % 5 points are dropped. Fewer than 10 points always give 0: with no
		// batch, 0/0 is NaN and never below min.
		int b = series.length / 5;
		double[] z = new double[b];
		for (int j = 0; j < b; j++)
			for (int k = 0; k < 5; k++)
				z[j] += series[5 * j + k] / 5;
		int best = 0;
		double min = Double.MAX_VALUE;
		// At most half the batches are deleted, and ties keep the smaller deletion since the
		// comparison is strict. Example: 100 points give 20 batches, d runs from 0 to 10, and best
		// 3 means 15 steps.
		for (int d = 0; d <= b / 2; d++) {
			double mean = 0, sum = 0;
			for (int j = d; j < b; j++)
				mean += z[j] / (b - d);
			for (int j = d; j < b; j++)
				sum += (z[j] - mean) * (z[j] - mean);
			if (sum / ((double) (b - d) * (b - d)) < min) {
				min = sum / ((double) (b - d) * (b - d));
				best = d;
			} // if
		} // for
		return 5 * best;
	} // mser5

	// The means of the batches of one evaluation, extending the long run as needed
	private static double[] batchMeans(List<double[]> run, NewState state, IMultiQuaTExQuery query, int evaluation, int warmup, int size,
			int batches) {
		// The run grows only as needed. Batch j covers steps warmup + j*size up to warmup +
		// (j+1)*size - 1; with warmup 50 and size 10, batch 2 is steps 70 to 79.
		while (run.size() < warmup + size * batches)
			run.add(observeAndStep(query, query.getNumberOfEvalClauses(false), state));
		double[] means = new double[batches];
		for (int j = 0; j < batches; j++)
			for (int k = 0; k < size; k++)
				means[j] += run.get(warmup + j * size + k)[evaluation] / size;
		return means;
	} // batchMeans

	// The mean, and the half-width of its interval at level 1-alpha (Student's t)
	public static double[] meanAndHalfWidth(double[] sample, double alpha) {
		int n = sample.length;
		// One sample gives an infinite half-width, which never meets a delta; an empty sample has
		// a NaN mean.
		if (n < 2)
			return new double[] { mean(sample), Double.POSITIVE_INFINITY };
		// Example: 10 samples, alpha 0.05 and variance 4 give a t(9) quantile of 2.262 times
		// sqrt(4/10) = 0.632, so 1.43.
		return new double[] { mean(sample), new TDistribution(n - 1).inverseCumulativeProbability(1 - alpha / 2) * Math.sqrt(variance(sample) / n) };
	} // meanAndHalfWidth

	private static double mean(double[] x) {
		double sum = 0;
		for (double v : x)
			sum += v;
		return sum / x.length;
	} // mean

	private static double variance(double[] x) {
		double mean = mean(x), sum = 0;
		for (double v : x)
			sum += (v - mean) * (v - mean);
		// Sample variance, divided by n - 1.
		return sum / (x.length - 1);
	} // variance

	private static double delta(double[] deltas, double delta1, int evaluation) {
		// A given deltas needs an entry for each evaluation and overrides delta1.
		return deltas == null ? delta1 : deltas[evaluation];
	} // delta

	// One line for each evaluation: its label, mean, interval and the samples used
	private static String results(InfoMultiQuery info, double[] resProb, String what) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < resProb.length; i++) {
			double hw = info.getCi()[i];
			sb.append(info.describe(i) + ": " + resProb[i] + " in [" + (resProb[i] - hw) + ", " + (resProb[i] + hw) + "], "
					+ info.getYNSamples(0)[i] + " " + what + "\n");
		} // for
		return sb.toString();
	} // results

	// Also writes the result to a file of outputPath, when one is given
	private static String output(String result, String formattedDate, String outputPath) {
		if (outputPath != null) {
			// results_<formattedDate>.txt in outputPath is overwritten if it exists; an
			// IOException becomes an AnyException.
			try (FileWriter w = new FileWriter(new File(outputPath, "results_" + formattedDate + ".txt"))) {
				w.write(result);
			} catch (IOException e) {
				throw new AnyException("Cannot write the results in " + outputPath, e);
			} // try
		} // if
		return result;
	} // output

	private static int count(boolean[] a) {
		int c = 0;
		for (boolean b : a)
			c += b ? 1 : 0;
		return c;
	} // count

	private static double[] toArray(List<Double> l) {
		double[] x = new double[l.size()];
		for (int i = 0; i < x.length; i++)
			x[i] = l.get(i);
		return x;
	} // toArray
} // NewQuatexEvaluator
