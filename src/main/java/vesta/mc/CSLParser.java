/*
 * Parses a CSL formula file by recursive descent over the whole text, with one cursor shared by
 * all the helpers. parse reads the file and takes the probabilistic form when the text starts with
 * P, or a plain state formula otherwise. It then demands that only whitespace remain. Each token
 * match skips whitespace first, and every syntax error is an AnyException giving the cursor's
 * character offset.
 */
package vesta.mc;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Reads a CSL formula from a file:
 * formula ::= 'P' ('>='|'<=') NUMBER '[' path ']' | state
 * path ::= 'X' ['[' NUMBER ']'] state
 * state ::= unary {'|' unary}
 * unary ::= '!' unary | '(' state ')' | INTEGER
 */
public class CSLParser {
	private final String fileName;
	private final String text;
	/**
	 * The offset of the next unread character; accept, number and unary only ever move it forward,
	 * except where number resets it.
	 */
	private int p = 0;

	private CSLParser(String fileName, String text) {
		this.fileName = fileName;
		this.text = text;
	}

	public static StateFormula parse(String fileName) {
		String text;
		try {
			text = new String(Files.readAllBytes(Paths.get(fileName)), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new AnyException("Cannot read the formula file " + fileName, e);
		} // try
		CSLParser parser = new CSLParser(fileName, text);
		StateFormula f;
		if (parser.accept("P")) {
			// ">=" is tried first; anything else must be "<=".
			boolean atLeast = parser.accept(">=");
			if (!atLeast)
				parser.expect("<=");
			double bound = parser.number();
			parser.expect("[");
			PathFormula path = parser.path();
			parser.expect("]");
			f = new P(atLeast, bound, path);
		} else {
			f = parser.state();
		} // if-else
		parser.skipSpaces();
		// Trailing text is rejected: "1 2" stops at the "2".
		if (parser.p < text.length())
			throw parser.error("unexpected '" + text.charAt(parser.p) + "'");
		return f;
	} // parse

	private PathFormula path() {
		expect("X");
		// "X[5] 3" gives a bounded next with bound 5; plain "X 3" gives an unbounded one.
		if (accept("[")) {
			double t = number();
			expect("]");
			return NextBounded.NEXTB(state(), t);
		} // if
		return Next.NEXT(state());
	} // path

	private StateFormula state() {
		StateFormula f = unary();
		// The loop makes | left-associative: "1|2|3" becomes OR(OR(1,2),3).
		while (accept("|"))
			f = Or.OR(f, unary());
		return f;
	} // state

	private StateFormula unary() {
		// ! binds tighter than |, so "!1|2" is OR(NOT(1),2).
		if (accept("!"))
			return Not.NOT(unary());
		if (accept("(")) {
			StateFormula f = state();
			expect(")");
			return f;
		} // if
		skipSpaces();
		int start = p;
		// Labels are unsigned digit runs; a run too long for an int makes Integer.parseInt throw
		// NumberFormatException.
		while (p < text.length() && Character.isDigit(text.charAt(p)))
			p++;
		if (start == p)
			throw error("expected '!', '(' or an atomic label");
		return new Atomic(Integer.parseInt(text.substring(start, p)));
	} // unary

	private double number() {
		skipSpaces();
		int start = p;
		// Only digits and dots are taken, with no sign or exponent; an empty run or "1.2.3" then
		// fails to parse.
		while (p < text.length() && (Character.isDigit(text.charAt(p)) || text.charAt(p) == '.'))
			p++;
		try {
			return Double.parseDouble(text.substring(start, p));
		} catch (NumberFormatException e) {
			// The cursor goes back so the error reports where the number began.
			p = start;
			throw error("expected a number");
		} // try
	} // number

	private void skipSpaces() {
		while (p < text.length() && Character.isWhitespace(text.charAt(p)))
			p++;
	} // skipSpaces

	private boolean accept(String token) {
		skipSpaces();
		// A plain prefix test, so "P" also matches the start of any longer word.
		if (!text.startsWith(token, p))
			return false;
		p += token.length();
		return true;
	} // accept

	private void expect(String token) {
		if (!accept(token))
			throw error("expected '" + token + "'");
	} // expect

	/**
	 * The error is returned, not thrown, so callers write throw error(...) and the compiler sees
	 * that the method ends there.
	 */
	private AnyException error(String message) {
		return new AnyException("Syntax error in " + fileName + " at position " + p + ": " + message);
	} // error
} // CSLParser
