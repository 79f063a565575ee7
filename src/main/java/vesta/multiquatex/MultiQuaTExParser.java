/*
 * Turns MultiQuaTEx query text into a MultiQuaTExQuery. The private constructor first splits the
 * whole text into a token list that always ends with an eof token. A cursor p then walks that list
 * by recursive descent. parseString reads operator definitions until the name eval, then reads
 * eval clauses until eof. Each definition or evaluation becomes an Expression tree handed to the
 * query. Syntax problems are thrown as ParseException with the line and column of the offending
 * token.
 */
package vesta.multiquatex;

import java.util.ArrayList;
import java.util.List;

import vesta.multiquatex.ast.Expression;
import vesta.multiquatex.ast.queries.IMultiQuaTExQuery;
import vesta.multiquatex.ast.queries.MultiQuaTExQuery;

/**
 * Reads a MultiQuaTEx query: operator definitions followed by eval clauses.
 */
public class MultiQuaTExParser {
	/**
	 * Two-character symbols come before their one-character prefixes, and the lexer takes the
	 * first match. That way "<=" is read as one token and not as "<" followed by "=".
	 */
	private static final String[] SYMBOLS = { "||", "&&", "==", "!=", "<=", ">=", "!", "<", ">", "+", "-", "*", "/", "(", ")",
			"{", "}", "[", "]", ",", ";", "=", "#", "." };
	private final String text;
	private final List<Token> tokens = new ArrayList<Token>();
	/**
	 * Index of the next unread token. Every advance follows a match on a non-eof kind, so eof is
	 * never consumed and peek stays inside the list.
	 */
	private int p = 0;

	// A token: its kind ("num", "str", "name", "sym" or "eof"), text and place
	private static class Token {
		String kind, text;
		int line, column, start, end;
	} // Token

	public static IMultiQuaTExQuery parseString(String text) throws ParseException {
		MultiQuaTExParser parser = new MultiQuaTExParser(text);
		MultiQuaTExQuery query = new MultiQuaTExQuery();
		// At least one evaluation is required: an empty text skips this loop and fails in
		// evaluation with "expected 'eval' but found 'end of file'".
		while (parser.isName("eval") == false && !parser.peek().kind.equals("eof"))
			parser.definition(query);
		do {
			parser.evaluation(query);
		} while (!parser.peek().kind.equals("eof"));
		return query;
	} // parseString

	private MultiQuaTExParser(String text) throws ParseException {
		this.text = text;
		int i = 0, line = 1, lineStart = 0;
		while (true) {
			// lineStart is the index just after the last newline, which gives the column. For
			// example, a token at index 12 after a newline at index 9 is in column 3.
			while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
				if (text.charAt(i) == '\n') {
					line++;
					lineStart = i + 1;
				} // if
				i++;
			} // while
			Token t = new Token();
			t.line = line;
			t.column = i - lineStart + 1;
			t.start = i;
			if (i >= text.length()) {
				t.kind = "eof";
				t.text = "end of file";
			} else if (Character.isDigit(text.charAt(i))) {
				t.kind = "num";
				while (i < text.length() && (Character.isDigit(text.charAt(i)) || text.charAt(i) == '.'))
					i++;
				if (i < text.length() && (text.charAt(i) == 'e' || text.charAt(i) == 'E')) {
					i++;
					if (i < text.length() && (text.charAt(i) == '-' || text.charAt(i) == '+'))
						i++;
					while (i < text.length() && Character.isDigit(text.charAt(i)))
						i++;
				} // if
			} else if (Character.isLetter(text.charAt(i)) || text.charAt(i) == '_') {
				t.kind = "name";
				while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_'))
					i++;
			} else if (text.charAt(i) == '"') {
				t.kind = "str";
				// There are no escapes: the string ends at the next quote. If no closing quote
				// exists, indexOf gives -1, so i becomes 0, which the next check reports. The
				// token text keeps both quotes.
				i = text.indexOf('"', i + 1) + 1;
				if (i == 0)
					throw error(t, "unterminated string");
			} else {
				for (String s : SYMBOLS) {
					if (text.startsWith(s, i)) {
						t.kind = "sym";
						i += s.length();
						break;
					} // if
				} // for
				// kind is still null only when no entry of SYMBOLS matched at i.
				if (t.kind == null)
					throw error(t, "unexpected character '" + text.charAt(i) + "'");
			} // if-else
			t.end = i;
			// Only the eof token has its text set beforehand, so error messages show "end of file"
			// instead of an empty slice.
			if (t.text == null)
				t.text = text.substring(t.start, i);
			tokens.add(t);
			if (t.kind.equals("eof"))
				break;
		} // while
	}

	/**
	 * Returns the exception rather than throwing it, so callers write throw error(...).
	 */
	private static ParseException error(Token t, String message) {
		return new ParseException("line " + t.line + ", column " + t.column + ": " + message);
	} // error

	private Token peek() {
		return tokens.get(p);
	} // peek

	private boolean isName(String name) {
		return peek().kind.equals("name") && peek().text.equals(name);
	} // isName

	private boolean isSymbol(String symbol) {
		return peek().kind.equals("sym") && peek().text.equals(symbol);
	} // isSymbol

	/**
	 * kind must match. text is checked only when it is non-null, so null accepts any name, number
	 * or symbol. The cursor advances only on success.
	 */
	private Token expect(String kind, String text) throws ParseException {
		Token t = peek();
		if (!t.kind.equals(kind) || (text != null && !t.text.equals(text)))
			throw error(t, "expected " + (text != null ? "'" + text + "'" : "a " + kind) + " but found '" + t.text + "'");
		p++;
		return t;
	} // expect

	// NAME '(' [NAME {',' NAME}] ')' '=' pexp ';'
	private void definition(MultiQuaTExQuery query) throws ParseException {
		String name = expect("name", null).text;
		expect("sym", "(");
		List<String> params = new ArrayList<String>();
		if (!isSymbol(")")) {
			do {
				// A comma is required only before the second and later parameter names.
				if (!params.isEmpty())
					expect("sym", ",");
				params.add(expect("name", null).text);
			} while (isSymbol(","));
		} // if
		expect("sym", ")");
		expect("sym", "=");
		Expression body = pexp();
		expect("sym", ";");
		query.addDefinition(name, params, body);
	} // definition

	// 'eval' 'E' '[' pexp ']' ';' | 'eval' 'parametric' '(' E[pexp] {',' E[pexp]} ',' NAME ',' NUMBER ',' NUMBER ',' NUMBER ')' ';'
	private void evaluation(MultiQuaTExQuery query) throws ParseException {
		expect("name", "eval");
		if (isName("parametric")) {
			p++;
			expect("sym", "(");
			List<String> labels = new ArrayList<String>();
			List<Expression> bodies = new ArrayList<Expression>();
			do {
				int start = peek().start;
				bodies.add(expectation());
				// The label is the source text, verbatim with its inner spacing, from the start of
				// E to the end of the closing bracket.
				labels.add(text.substring(start, tokens.get(p - 1).end));
				expect("sym", ",");
			} while (isName("E"));
			String variable = expect("name", null).text;
			expect("sym", ",");
			// The lexer never yields negative numbers, so a leading "-" is consumed here and
			// applied to the value.
			double from = signedNumber();
			expect("sym", ",");
			double step = signedNumber();
			expect("sym", ",");
			double to = signedNumber();
			expect("sym", ")");
			query.addParametricEvaluation(labels, bodies, variable, from, step, to);
		} else {
			int start = peek().start;
			Expression body = expectation();
			query.addEvaluation(text.substring(start, tokens.get(p - 1).end), body);
		} // if-else
		expect("sym", ";");
	} // evaluation

	// 'E' '[' pexp ']'
	private Expression expectation() throws ParseException {
		expect("name", "E");
		expect("sym", "[");
		Expression body = pexp();
		expect("sym", "]");
		return body;
	} // expectation

	private double signedNumber() throws ParseException {
		boolean negative = isSymbol("-");
		if (negative)
			p++;
		double value = Double.parseDouble(expect("num", null).text);
		return negative ? -value : value;
	} // signedNumber

	// 'if' sexp 'then' pexp 'else' pexp 'fi' | '#' NAME '(' args ')' | sexp
	private Expression pexp() throws ParseException {
		// The condition is an sexp, so it cannot contain # or another if. Only the branches may.
		if (isName("if")) {
			p++;
			Expression condition = sexp();
			expect("name", "then");
			Expression then = pexp();
			expect("name", "else");
			Expression otherwise = pexp();
			expect("name", "fi");
			// args are ordered condition, then-branch, else-branch, which is the order run in the
			// query expects.
			return new Expression("if", null, 0, condition, then, otherwise);
		} // if
		if (isSymbol("#")) {
			p++;
			String name = expect("name", null).text;
			// The step node keeps the operator name and its argument expressions; the arguments
			// themselves are plain sexps.
			return new Expression("step", name, 0, arguments());
		} // if
		return sexp();
	} // pexp

	// '(' [sexp {',' sexp}] ')'
	private Expression[] arguments() throws ParseException {
		expect("sym", "(");
		List<Expression> args = new ArrayList<Expression>();
		if (!isSymbol(")")) {
			args.add(sexp());
			while (isSymbol(",")) {
				p++;
				args.add(sexp());
			} // while
		} // if
		expect("sym", ")");
		return args.toArray(new Expression[args.size()]);
	} // arguments

	// The binary operators from the loosest to the tightest
	private static final String[][] LEVELS = { { "||" }, { "&&" }, { "==", "!=", "<", "<=", ">", ">=" }, { "+", "-" }, { "*", "/" } };

	private Expression sexp() throws ParseException {
		return binary(0);
	} // sexp

	/**
	 * Precedence climbing: each level parses its operands at the next tighter level, and level 5
	 * falls to unary. The loop makes operators left-associative. For "a - b - c", level 3 builds
	 * (a - b), sees "-" again and builds ((a - b) - c).
	 */
	private Expression binary(int level) throws ParseException {
		if (level == LEVELS.length)
			return unary();
		Expression left = binary(level + 1);
		boolean more = true;
		while (more) {
			more = false;
			// All comparisons share one level, so "a < b == c" groups as ((a < b) == c).
			for (String op : LEVELS[level]) {
				if (isSymbol(op)) {
					p++;
					left = new Expression(op, null, 0, left, binary(level + 1));
					more = true;
					break;
				} // if
			} // for
		} // while
		return left;
	} // binary

	private Expression unary() throws ParseException {
		if (isSymbol("!")) {
			p++;
			// Unary operators recurse, so "!!x" and "- -x" nest. The prefix minus becomes "neg" to
			// keep it apart from the binary "-".
			return new Expression("!", null, 0, unary());
		} // if
		if (isSymbol("-")) {
			p++;
			return new Expression("neg", null, 0, unary());
		} // if
		return primary();
	} // unary

	// NUMBER | STRING | NAME | NAME(args) | s.rval(NUMBER|STRING|NAME) | ( sexp ) | { sexp }
	private Expression primary() throws ParseException {
		Token t = peek();
		if (t.kind.equals("num")) {
			p++;
			return new Expression("num", null, Double.parseDouble(t.text));
		} // if
		if (t.kind.equals("str")) {
			p++;
			// The surrounding quotes are stripped, leaving only the inner text in name.
			return new Expression("str", t.text.substring(1, t.text.length() - 1), 0);
		} // if
		if (isSymbol("(") || isSymbol("{")) {
			// Parentheses and braces both only group, and each must close with its own kind.
			String close = isSymbol("(") ? ")" : "}";
			p++;
			Expression e = sexp();
			expect("sym", close);
			return e;
		} // if
		String name = expect("name", null).text;
		// The name s is an observation access only when "." follows it. Otherwise s is an ordinary
		// variable.
		if (name.equals("s") && isSymbol(".")) {
			p++;
			expect("name", "rval");
			expect("sym", "(");
			// The observation is named by a number or string, parsed through primary, or by a
			// name, which becomes a variable node.
			Expression which = peek().kind.equals("num") || peek().kind.equals("str") ? primary()
					: new Expression("var", expect("name", null).text, 0);
			expect("sym", ")");
			return new Expression("rval", null, 0, which);
		} // if
		// A name directly followed by "(" is an operator call without a step; any other name is a
		// variable.
		if (isSymbol("("))
			return new Expression("call", name, 0, arguments());
		return new Expression("var", name, 0);
	} // primary
} // MultiQuaTExParser
