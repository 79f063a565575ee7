/*
 * Holds a parsed query: named operator definitions and a flat list of evaluations, where each
 * parametric clause is expanded into one evaluation per label and per value. validate checks names
 * and arities. evaluate runs every active evaluation on the same simulation: run yields either a
 * number or a Step that waits for the next state. While any evaluation waits, the state advances
 * once and every waiting evaluation resumes. The order of the evaluations list fixes the index of
 * each result, of each active flag and of each entry given to InfoMultiQuery.
 */
package vesta.multiquatex.ast.queries;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import vesta.mc.AnyException;
import vesta.mc.InfoMultiQuery;
import vesta.mc.NewState;
import vesta.mc.OneStepOrWholeSimulation;
import vesta.multiquatex.ast.Expression;

/**
 * A MultiQuaTEx query: operator definitions and evaluations, the parametric ones expanded. All the
 * evaluations of a simulation run on the same path, in lockstep.
 */
public class MultiQuaTExQuery implements IMultiQuaTExQuery {
	private static final long serialVersionUID = 1L;
	/**
	 * Insertion order makes validate report problems in source order. A later definition with the
	 * same name replaces the earlier one.
	 */
	private final Map<String, Definition> definitions = new LinkedHashMap<String, Definition>();
	private final List<Evaluation> evaluations = new ArrayList<Evaluation>();
	private int clauses = 0;
	/**
	 * Number of labels so far, which becomes the labelIndex of the next evaluation added.
	 */
	private int labels = 0;
	private boolean parametric = false;

	private static class Definition implements Serializable {
		private static final long serialVersionUID = 1L;
		List<String> params;
		Expression body;
	} // Definition

	private static class Evaluation implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * For a parametric evaluation, variable and value are the bound name and its value for
		 * this copy; variable is null for a plain one.
		 */
		String label, variable;
		int labelIndex;
		double value;
		Expression body;
	} // Evaluation

	// An evaluation waiting for the next state, to go on with the named operator
	private static class Step {
		String name;
		double[] args;
	} // Step

	public void addDefinition(String name, List<String> params, Expression body) {
		Definition d = new Definition();
		d.params = params;
		d.body = body;
		definitions.put(name, d);
	} // addDefinition

	public void addEvaluation(String label, Expression body) {
		addEvaluation(label, body, null, 0);
		// A plain clause adds one evaluation, one label (through the overload below) and one
		// clause.
		clauses++;
	} // addEvaluation

	// Expanded label-major: the first label over all the values, then the next label
	public void addParametricEvaluation(List<String> labelTexts, List<Expression> bodies, String variable, double from, double step, double to) {
		// The 1e-9 absorbs rounding. For from 0, step 0.1, to 0.3, the quotient is
		// 2.9999999999999996, which still floors to 3, giving 4 values. Without it the floor would
		// be 2 and 0.3 would be lost.
		int values = (int) Math.floor((to - from) / step + 1e-9) + 1;
		for (int l = 0; l < labelTexts.size(); l++) {
			for (int k = 0; k < values; k++)
				addEvaluation(labelTexts.get(l), bodies.get(l), variable, from + k * step);
			// Every value of one label shares its labelIndex. Two labels over 3 values give 6
			// evaluations with indexes 0,0,0,1,1,1.
			labels++;
		} // for
		clauses++;
		parametric = true;
	} // addParametricEvaluation

	private void addEvaluation(String label, Expression body, String variable, double value) {
		Evaluation e = new Evaluation();
		e.label = label;
		e.body = body;
		e.variable = variable;
		e.value = value;
		// The index is read before any increment, so a plain evaluation gets the current count and
		// then raises it.
		e.labelIndex = labels;
		evaluations.add(e);
		if (variable == null)
			labels++;
	} // addEvaluation

	@Override
	public String validate() {
		for (Map.Entry<String, Definition> d : definitions.entrySet()) {
			String problem = check(d.getValue().body, d.getValue().params);
			if (problem != null)
				return problem + " (in the definition of " + d.getKey() + ")";
		} // for
		for (Evaluation e : evaluations) {
			// An evaluation may use only its own parametric variable; a definition body may use
			// only its parameters.
			List<String> bound = new ArrayList<String>();
			if (e.variable != null)
				bound.add(e.variable);
			String problem = check(e.body, bound);
			if (problem != null)
				return problem + " (in " + e.label + ")";
		} // for
		return "OK";
	} // validate

	// The first problem in the expression, or null
	private String check(Expression e, List<String> bound) {
		// Recurses through every argument, including both branches of an if. It reports undefined
		// operators and arity mismatches for calls and steps alike.
		if (e.op.equals("var") && !bound.contains(e.name))
			return "Unbound name: " + e.name;
		if (e.op.equals("call") || e.op.equals("step")) {
			Definition d = definitions.get(e.name);
			if (d == null)
				return "Undefined operator: " + e.name;
			if (d.params.size() != e.args.length)
				return "Wrong number of arguments for " + e.name + ": expected " + d.params.size() + ", found " + e.args.length;
		} // if
		for (Expression a : e.args) {
			String problem = check(a, bound);
			if (problem != null)
				return problem;
		} // for
		return null;
	} // check

	@Override
	public void populateInfoMultiQuery(InfoMultiQuery info) {
		int n = evaluations.size();
		String[] texts = new String[n];
		int[] indexes = new int[n];
		String[] variables = new String[n];
		double[] values = new double[n];
		// The arrays follow the expanded evaluation order, so entry i describes result i of
		// evaluate.
		for (int i = 0; i < n; i++) {
			Evaluation e = evaluations.get(i);
			texts[i] = e.label;
			indexes[i] = e.labelIndex;
			variables[i] = e.variable;
			values[i] = e.value;
		} // for
		info.setEvaluations(parametric, labels, texts, indexes, variables, values);
	} // populateInfoMultiQuery

	@Override
	public int getNumberOfEvalClauses(boolean asWritten) {
		return asWritten ? clauses : evaluations.size();
	} // getNumberOfEvalClauses

	@Override
	public double[] evaluate(NewState state, OneStepOrWholeSimulation oneStepOrWhole, boolean[] active) {
		int n = evaluations.size();
		Object[] now = new Object[n];
		for (int i = 0; i < n; i++)
			now[i] = active == null || active[i] ? run(evaluations.get(i).body, environment(i), state) : Double.NaN;
		while (true) {
			boolean waiting = false;
			for (Object o : now)
				waiting |= o instanceof Step;
			if (!waiting)
				break;
			// every unfinished evaluation waits: the path advances once
			if (oneStepOrWhole == OneStepOrWholeSimulation.ONESTEP)
				state.next();
			else
				state.last();
			// Evaluations that already hold a number keep it; only those holding a Step resume in
			// the new state.
			for (int i = 0; i < n; i++) {
				if (now[i] instanceof Step) {
					Step s = (Step) now[i];
					Definition d = definitions.get(s.name);
					// Resuming may return another Step, which waits for the next round. The loop
					// ends only when every entry is a Double.
					now[i] = run(d.body, bind(d, s.args), state);
				} // if
			} // for
		} // while
		double[] result = new double[n];
		for (int i = 0; i < n; i++)
			result[i] = (Double) now[i];
		return result;
	} // evaluate

	@Override
	public double observe(int evaluation, NewState state) {
		// Runs the evaluation in the current state without advancing it. Reaching a # throws
		// through finished.
		return finished(run(evaluations.get(evaluation).body, environment(evaluation), state));
	} // observe

	// The value an expression ran to, which must not wait for a step
	private static double finished(Object o) {
		if (o instanceof Step)
			throw new AnyException("The operator " + ((Step) o).name + " takes a step: it can only be called with # at the end of an evaluation");
		return (Double) o;
	} // finished

	private Map<String, Double> environment(int evaluation) {
		// The environment holds only the parametric variable, if any.
		Map<String, Double> env = new HashMap<String, Double>();
		if (evaluations.get(evaluation).variable != null)
			env.put(evaluations.get(evaluation).variable, evaluations.get(evaluation).value);
		return env;
	} // environment

	/**
	 * Parameters are bound by position; check in validate compares the argument count with the
	 * parameter list.
	 */
	private static Map<String, Double> bind(Definition d, double[] args) {
		Map<String, Double> env = new HashMap<String, Double>();
		for (int i = 0; i < args.length; i++)
			env.put(d.params.get(i), args[i]);
		return env;
	} // bind

	// Runs an expression in the current state: its value, or the Step it waits on
	private Object run(Expression e, Map<String, Double> env, NewState state) {
		if (e.op.equals("if"))
			return run(value(e.args[0], env, state) != 0 ? e.args[1] : e.args[2], env, state);
		if (e.op.equals("step")) {
			Step s = new Step();
			s.name = e.name;
			s.args = new double[e.args.length];
			for (int i = 0; i < e.args.length; i++)
				s.args[i] = value(e.args[i], env, state);
			return s;
		} // if
		// a call in the place of a whole expression runs its body in this state, which may then wait
		if (e.op.equals("call")) {
			Definition d = definitions.get(e.name);
			return run(d.body, bind(d, values(e.args, env, state)), state);
		} // if
		return value(e, env, state);
	} // run

	/**
	 * Computes a plain number. A call here must finish in this state; if its body reaches a #,
	 * finished throws.
	 */
	private double value(Expression e, Map<String, Double> env, NewState state) {
		String op = e.op;
		if (op.equals("num"))
			return e.number;
		// Names resolve only from env: the parametric variable, or the parameters of the running
		// operator.
		if (op.equals("var"))
			return env.get(e.name);
		if (op.equals("rval")) {
			Expression which = e.args[0];
			// A string names the observation. Any other argument is computed and truncated to an
			// int index, so 2.7 reads observation 2.
			return which.op.equals("str") ? state.rval(which.name) : state.rval((int) value(which, env, state));
		} // if
		if (op.equals("call")) {
			return finished(run(e, env, state));
		} // if
		if (op.equals("str"))
			throw new AnyException("A string can only name an observation: \"" + e.name + "\"");
		// The first operand is always computed before the operator is chosen. Booleans are
		// doubles: nonzero is true, and results are 1 or 0.
		double a = value(e.args[0], env, state);
		if (op.equals("neg"))
			return -a;
		if (op.equals("!"))
			return a == 0 ? 1 : 0;
		// && and || evaluate their right operand only when it decides the value
		if (op.equals("&&"))
			return a != 0 && value(e.args[1], env, state) != 0 ? 1 : 0;
		if (op.equals("||"))
			return a != 0 || value(e.args[1], env, state) != 0 ? 1 : 0;
		double b = value(e.args[1], env, state);
		switch (op) {
		case "+":
			return a + b;
		case "-":
			return a - b;
		case "*":
			return a * b;
		case "/":
			// Division follows IEEE doubles, so dividing by zero gives an infinity or NaN instead
			// of throwing.
			return a / b;
		case "==":
			// Compares doubles exactly, with no tolerance.
			return a == b ? 1 : 0;
		case "!=":
			return a != b ? 1 : 0;
		case "<":
			return a < b ? 1 : 0;
		case "<=":
			return a <= b ? 1 : 0;
		case ">":
			return a > b ? 1 : 0;
		// Of the parser's binary operators, only ">=" reaches this case.
		default: // ">="
			return a >= b ? 1 : 0;
		} // switch
	} // value

	/**
	 * The arguments are computed left to right, all in the current state.
	 */
	private double[] values(Expression[] args, Map<String, Double> env, NewState state) {
		double[] v = new double[args.length];
		for (int i = 0; i < args.length; i++)
			v[i] = value(args[i], env, state);
		return v;
	} // values
} // MultiQuaTExQuery
