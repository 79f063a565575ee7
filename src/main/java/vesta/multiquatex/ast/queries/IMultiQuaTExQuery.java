package vesta.multiquatex.ast.queries;

import java.io.Serializable;

import vesta.mc.InfoMultiQuery;
import vesta.mc.NewState;
import vesta.mc.OneStepOrWholeSimulation;

// A parsed MultiQuaTEx query
public interface IMultiQuaTExQuery extends Serializable {
	// "OK", or the first problem found
	String validate();

	/**
	 * Gives info the label, label index, parametric variable and value of each evaluation after
	 * expansion, in order.
	 */
	void populateInfoMultiQuery(InfoMultiQuery info);

	// asWritten: the eval clauses as written; otherwise the evaluations after parametric expansion
	int getNumberOfEvalClauses(boolean asWritten);

	// The value of each evaluation (NaN for the inactive ones) on the simulation the state has just begun
	double[] evaluate(NewState state, OneStepOrWholeSimulation oneStepOrWhole, boolean[] active);

	// The value of one evaluation in the current state, without advancing the simulation
	double observe(int evaluation, NewState state);
}
