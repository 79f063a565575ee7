package vesta.mc;

import cern.jet.random.engine.MersenneTwister;
import vesta.NewVesta;
import vesta.SimulationServer;
import vesta.SimulationServer.Request;
import vesta.SimulationServer.Task;
import vesta.quatex.NewQuatexEvaluator;

/**
 * P>=p [ path ] or P<=p [ path ]: whether the path formula holds with probability at least (at most)
 * p, decided by Wald's sequential probability ratio test on path samples drawn from the servers.
 */
public class P extends StateFormula {
	private static final long serialVersionUID = 1L;
	private final boolean atLeast;
	private final double bound;
	private final PathFormula path;

	public P(boolean atLeast, double bound, PathFormula path) {
		this.atLeast = atLeast;
		this.bound = bound;
		this.path = path;
		this.isSimple = false;
	}

	// A probabilistic formula is decided over many paths, by psat, not in one state
	@Override
	public boolean sat(State s, double lower, double upper, Params params) {
		throw new AnyException("A P formula can only be the whole formula");
	} // sat

	/**
	 * Tests H0: the probability is at least bound+delta1 against H1: at most bound-delta1, with the
	 * error bounds alpha and beta, on at most max samples taken in seed order.
	 */
	public String psat(String model, String pm, String formula, final double alpha, final double beta, final String params, String[] servers,
			int seed) {
		Params p = new Params(params);
		// Clamped to [0,1]: bound 0.9 and delta1 0.05 give p0 = 0.95 and p1 = 0.85.
		double p0 = Math.min(1, bound + p.delta1), p1 = Math.max(0, bound - p.delta1);
		// Wald's thresholds: alpha = beta = 0.01 give about -4.6 and +4.6.
		double acceptH0 = Math.log(beta / (1 - alpha)), acceptH1 = Math.log((1 - beta) / alpha);
		final PathFormula path = this.path;
		Task task = new Task() {
			private static final long serialVersionUID = 1L;

			public Object run(NewState state) {
				// Runs on a server, so the settings are parsed again there from the text.
				return path.sat(state, alpha, beta, new Params(params));
			}
		};
		Request request = new Request(NewVesta.getClassNameOfStateDescriptor(), NewVesta.getClassNameOfStateEvaluator(), model, NewVesta.getOtherParams(), task);
		MersenneTwister seeds = new MersenneTwister(seed);
		double logRatio = 0;
		int samples = 0, successes = 0;
		while (samples < p.max && logRatio > acceptH0 && logRatio < acceptH1) {
			// At least 1 and never past max: max 100 with 95 taken and blocks of 6 gives 5.
			int size = Math.min(Math.max(1, NewVesta.getNumberOfSimulationsOfABlock()), p.max - samples);
			for (Object sat : SimulationServer.run(servers, request, NewQuatexEvaluator.nextSeeds(seeds, size))) {
				// Samples drawn after a decision are ignored and not counted.
				if (logRatio <= acceptH0 || logRatio >= acceptH1)
					break;
				samples++;
				// With p0 = 0.95 and p1 = 0.85 a success adds about -0.11 and a failure about
				// +1.10.
				if ((Boolean) sat) {
					successes++;
					logRatio += Math.log(p1 / p0);
				} else {
					logRatio += Math.log((1 - p1) / (1 - p0));
				} // if-else
			} // for
		} // while
		double ratio = (double) successes / samples;
		boolean holds;
		String how;
		if (logRatio <= acceptH0 || logRatio >= acceptH1) {
			// Crossing acceptH0 accepts H0, a probability of at least p0, so P>= holds and P<=
			// fails.
			holds = (logRatio <= acceptH0) == atLeast;
			how = "";
		} else {
			holds = atLeast ? ratio >= bound : ratio <= bound;
			how = ", undecided within " + p.max + " samples: by the observed ratio";
		} // if-else
		return this + " holds: " + holds + " (samples: " + samples + ", observed ratio: " + ratio + how + ")";
	} // psat

	@Override
	public String toString() {
		return "P" + (atLeast ? ">=" : "<=") + bound + "[" + path + "]";
	} // toString
} // P
