/*
 * Holds what a simulator is built from: a model text, extra parameters and a state evaluator, all
 * set once in the constructor and then only read.
 */
package vesta.mc;

// What a simulator receives when it is built
public class ParametersForState {
	private final String model;
	private final String otherParameters;
	private final IStateEvaluator stateEvaluator;

	public ParametersForState(String model, String otherParameters, IStateEvaluator stateEvaluator) {
		this.model = model;
		// A null otherParameters is stored as the empty string, so getOtherParameters never
		// returns null.
		this.otherParameters = otherParameters == null ? "" : otherParameters;
		this.stateEvaluator = stateEvaluator;
	}

	public String getModel() {
		return model;
	} // getModel

	public String getOtherParameters() {
		return otherParameters;
	} // getOtherParameters

	public IStateEvaluator getStateEvaluator() {
		return stateEvaluator;
	} // getStateEvaluator
} // ParametersForState
