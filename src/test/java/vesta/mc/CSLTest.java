/*
 * Decides CSL formulas on the coin model through the command line. decide writes the formula to
 * f.csl and runs it with two servers, five seeds and a cap of 2000 samples. Each verdict follows
 * from the probabilities 0.3 for X 1 and 0.7 for X !1.
 */
package vesta.mc;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import vesta.Cli;

// Label 1 holds after a step with probability 0.3; each step takes one time unit
public class CSLTest {
	private static String decide(String formula) throws Exception {
		return Cli.run("-c", "-f", Cli.write("f.csl", formula), "-sd", "example.CoinState", "-l", "2", "-sots", "5", "-ms", "2000");
	}

	@Test
	public void probabilisticFormulaIsDecided() throws Exception {
		assertTrue(Cli.run("-c", "-f", "../examples/coin.csl", "-sd", "example.CoinState", "-l", "2", "-sots", "5").contains("P>=0.2[Next(1)] holds: true"));
		// 0.3 is below 0.5, and it is above 0.1 on the next line, so both formulas are false.
		assertTrue(decide("P>=0.5 [ X 1 ]").contains("holds: false"));
		assertTrue(decide("P<=0.1 [ X 1 ]").contains("holds: false"));
	}

	@Test
	public void notOrAndTimeBound() throws Exception {
		assertTrue(decide("P>=0.6 [ X !1 ]").contains("P>=0.6[Next(Not(1))] holds: true"));
		assertTrue(decide("P>=0.9 [ X (1 | !1) ]").contains("holds: true"));
		// The single step takes one time unit, which exceeds the bound 0.5, so the probability is
		// 0; with the bound 1.5 it becomes 1.
		assertTrue(decide("P>=0.1 [ X[0.5] (1 | !1) ]").contains("holds: false"));
		assertTrue(decide("P>=0.9 [ X[1.5] (1 | !1) ]").contains("holds: true"));
	}

	@Test
	public void syntaxErrorNamesFileAndPosition() throws Exception {
		// The formula is 12 characters long, so position 12 is the end of the input, where ']' was
		// still expected.
		assertTrue(decide("P>=0.5 [ X 1").startsWith("Error: Syntax error in f.csl at position 12: expected ']'"));
		assertTrue(decide("1 | (2").contains("expected ')'"));
		// A formula with no P operator parses but is then refused.
		assertTrue(decide("1 | 2").contains("not currently supported"));
	}
}
