package it.gallaren.util;

import cern.jet.random.Exponential;
import cern.jet.random.engine.RandomEngine;

// Samples drawn from one colt random engine
public class RandomEngineFacilities {
	private final RandomEngine engine;
	private final Exponential exponential;

	public RandomEngineFacilities(RandomEngine engine) {
		this.engine = engine;
		// Each sample passes its own rate, so this class never draws with the 1.0.
		this.exponential = new Exponential(1.0, engine);
	}

	// uniform in (0,1)
	public double nextDouble() {
		return engine.nextDouble();
	} // nextDouble

	public double sampleFromExponential(double rate) {
		// The mean is 1/rate: rate 2 gives mean 0.5.
		return exponential.nextDouble(rate);
	} // sampleFromExponential
} // RandomEngineFacilities
