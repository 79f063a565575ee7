package vesta.quatex;

// The observations every simulator answers by name
public enum DEFAULTOBSERVATIONS {
	/**
	 * Declaration order fixes each ordinal and the order of values().
	 */
	STEPS, TERMINATED, DEADLOCK;
}
