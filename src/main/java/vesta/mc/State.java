package vesta.mc;

import java.io.Serializable;

// A state of a simulation, on which formulas and queries are evaluated
public abstract class State implements Serializable {
	/**
	 * Subclasses must keep their fields serializable, as the class itself is.
	 */
	private static final long serialVersionUID = 1L;

	// Advances the simulation by one step
	public abstract void next();

	// Whether the atomic proposition with this label holds
	public abstract boolean sat(int labelIndex);

	public abstract void pop();

	public abstract double getTime();

	// Prepares the state for a new simulation and returns it
	public abstract State duplicate();

	// The value of an observation, by index or by name
	public abstract double rval(int observation);

	/**
	 * Every simulator answers the names in DEFAULTOBSERVATIONS.
	 */
	public abstract double rval(String observation);
} // State
