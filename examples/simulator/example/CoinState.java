package example;

import java.util.Random;

import vesta.mc.NewState;
import vesta.mc.ParametersForState;

/**
 * An example simulator, which the tests use too: each step takes one time unit, sets x to 1
 * with probability 0.3 (else 0), and y to y/2 + u, u uniform in [0,2), from y = 10 (stationary
 * mean 2). Label 1 holds when x is 1. A simulation ends after the horizon given as "-horizon N"
 * (default 10; 0 for never).
 */
public class CoinState extends NewState {
	/**
	 * performed is static, so it counts steps across every instance in the JVM.
	 */
	private static final long serialVersionUID = 1L;
	public static int performed = 0; // steps performed by all instances
	private int horizon = 10, n, x;
	private double y;
	private Random random;

	public CoinState(ParametersForState parameters) {
		super(parameters);
		// "-horizon N" splits into two tokens and only the second is read; any other count, such
		// as an empty string, keeps the default of 10.
		String[] o = parameters.getOtherParameters().trim().split("\\s+");
		if (o.length == 2)
			horizon = Integer.parseInt(o[1]);
	}

	@Override
	public void setSimulatorForNewSimulation(int seed) {
		random = new Random(seed);
		n = x = 0;
		y = 10;
	}

	@Override
	public void performOneStepOfSimulation() {
		performed++;
		n++;
		x = random.nextDouble() < 0.3 ? 1 : 0;
		// The mean m solves m = m/2 + 1, giving 2; from y = 10 the first step lands in [5,7).
		y = y / 2 + 2 * random.nextDouble();
	}

	@Override
	public void performWholeSimulation() {
		while (!getIsSimulationFinished())
			performOneStepOfSimulation();
	}

	@Override
	public boolean getIsSimulationFinished() {
		// A horizon of 0 or below never finishes.
		return horizon > 0 && n >= horizon;
	}

	@Override
	public double getTime() {
		return n;
	}

	@Override
	public boolean sat(int label) {
		return x == label;
	}

	@Override
	public double rval(int i) {
		return i == 0 ? x : y;
	}

	@Override
	public double rval(String name) {
		// Any other name gives the step count n.
		return name.equals("x") ? x : name.equals("y") ? y : n;
	}

	@Override
	public String toString() {
		return "n=" + n + " x=" + x + " y=" + y;
	}
}
