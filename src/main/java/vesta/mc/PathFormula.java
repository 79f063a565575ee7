/*
 * Serializable path formula; subclasses decide sat from a state, two double bounds and Params.
 */
package vesta.mc;

import java.io.Serializable;

public abstract class PathFormula implements Serializable {
	private static final long serialVersionUID = 1L;
	public boolean isSimple;

	public abstract boolean sat(State s, double lower, double upper, Params params);
} // PathFormula
