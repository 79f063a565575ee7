package vesta.multiquatex.ast;

import java.io.Serializable;

/**
 * A node of a MultiQuaTEx expression. The operator is one of "num", "str", "var", "call" (an
 * operator called without a step), "step" (#), "rval" (s.rval), "if", "neg", or the symbol of a
 * unary or binary operator.
 */
public class Expression implements Serializable {
	private static final long serialVersionUID = 1L;
	public final String op;
	public final String name; // of a variable or an operator, or the text of a string
	/**
	 * Only "num" nodes use it; the parser passes 0 for every other node.
	 */
	public final double number;
	public final Expression[] args;

	public Expression(String op, String name, double number, Expression... args) {
		this.op = op;
		this.name = name;
		this.number = number;
		// Never null: with no arguments, varargs passes an empty array, which check in
		// MultiQuaTExQuery iterates.
		this.args = args;
	}
} // Expression
