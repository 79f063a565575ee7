package vesta.flan;

/**
 * 
 * This enumerative is used in the simulator of PFLAN (PFLANState).
 * It allows to define the type of time we are exploring over a pFLAN model.
 * 
 */
public enum TimeType {
	/**
	 * CONTINUOUS races exponential samples; DISCRETE picks successors proportionally to rates.
	 */
	CONTINUOUS, DISCRETE
}
