package vesta;

// The kind of analysis chosen by the formula given with -f
public enum FormulaType {
	/**
	 * The constant order fixes the ordinal() values, so reordering changes them.
	 */
	CSL, P, QUATEX, ONESIMULATION;
}
