/*
 * Exercises MultiQuaTEx from Java without the command line. It covers a direct call to
 * NewModelChecker.verify against local servers, the messages of validate and ParseException, and
 * evaluation of parsed queries on one seeded CoinState. evaluate builds a state, seeds it with 1,
 * duplicates it, and runs all of the query's evals on that one path, returning one value per eval
 * in query order. AT recurses through # until n reaches k, then yields n.
 */
package vesta.multiquatex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

import example.CoinState;
import vesta.SimulationServer;
import vesta.mc.InfoMultiQuery;
import vesta.mc.NewModelChecker;
import vesta.mc.NewState;
import vesta.mc.OneStepOrWholeSimulation;
import vesta.multiquatex.ast.queries.IMultiQuaTExQuery;

public class QueryTest {
	private static final String AT = "At(k) = if s.rval(\"n\") >= k then s.rval(\"n\") else #At(k) fi ;\n";

	// A Java caller of verify, with a null console and servers of its own
	@Test
	public void verifyEstimatesEachEvaluation() throws Exception {
		List<ServerSocket> servers = SimulationServer.startLocal(2);
		InfoMultiQuery info = new InfoMultiQuery();
		String query = "X() = s.rval(\"x\") ;\nY(k) = if s.rval(\"n\") >= k then s.rval(\"y\") else #Y(k) fi ;\n"
				+ "eval E[ #X() ] ;\neval E[ Y(1) ] ;\neval parametric(E[ Y(k) ], E[ k * 2 ], k, 2, 1, 3) ;\n";
		// The state descriptor and the server addresses of the two local servers are passed among
		// verify's positional arguments.
		String result = new NewModelChecker().verify(7, OneStepOrWholeSimulation.ONESTEP, null, null, "q.quatex", query, info, 0.1, 0.05, 0.05,
				0.1, 0, 1, 0, 3000, new Vector<>(), SimulationServer.addresses(servers), 0, null, 30, "example.CoinState", 3000, null, false, 0,
				"", false, null, null, 0, 0, 0, 0, null, 0, null, null, null, null, false);
		SimulationServer.close(servers);
		assertTrue(result, result.startsWith("Results:\n"));
		// There are 6 evaluations: X, Y(1), and the two parametric expressions each at k = 2 and
		// 3. There are 4 labels, one per expression written in the query.
		assertEquals(6, info.getNumberOfEvals());
		assertEquals(4, info.getNumberOfLabels());
		double[] expected = { 0.3, 6, 4, 3, 4, 6 }; // y after k steps: 1 + 2^(3-k)
		for (int i = 0; i < 6; i++) {
			assertEquals(info.describe(i), expected[i], info.getMeans()[i], 0.1);
			assertTrue(result, result.contains(info.describe(i) + ": "));
		}
		// Index 5 is the last evaluation: k * 2 at k = 3, whose expected mean is 6.
		assertEquals("E[ k * 2 ] (k = 3.0)", info.describe(5));
	}

	@Test
	public void validationNamesTheFirstProblem() throws Exception {
		// validate returns the first problem as text, or "OK".
		assertEquals("Undefined operator: Z (in E[ #Z() ])", MultiQuaTExParser.parseString("eval E[ #Z() ] ;").validate());
		assertEquals("Wrong number of arguments for At: expected 1, found 2 (in E[ At(1, 2) ])",
				MultiQuaTExParser.parseString(AT + "eval E[ At(1, 2) ] ;").validate());
		assertEquals("Unbound name: j (in the definition of F)", MultiQuaTExParser.parseString("F(k) = j ;\neval E[ F(1) ] ;").validate());
		assertEquals("OK", MultiQuaTExParser.parseString(AT + "eval parametric(E[ At(k) ], k, 1, 1, 2) ;").validate());
		try {
			MultiQuaTExParser.parseString("eval E[ 1 + ] ;");
			fail();
		} catch (ParseException e) {
			// Column 13 is the ']' that follows '+', where an operand was required.
			assertEquals("line 1, column 13: expected a name but found ']'", e.getMessage());
		}
	}

	private static double[] evaluate(String query, OneStepOrWholeSimulation mode) throws Exception {
		NewState s = SimulationServer.buildState("example.CoinState", null, null, null);
		s.setSeeds(new ArrayList<>(Arrays.asList(1)));
		s.duplicate();
		return MultiQuaTExParser.parseString(query).evaluate(s, mode, null);
	}

	@Test
	public void operatorsKeepTheirPrecedence() throws Exception {
		double[] v = evaluate("eval E[ 1 + 2 * 3 == 7 && !(2 < 1) ] ;\neval E[ if 1 > 2 || 0 then 5 else -2 - 1 fi ] ;\neval E[ {8 - 4} / 2 - 1 ] ;",
				OneStepOrWholeSimulation.ONESTEP);
		// 1 + 2 * 3 == 7 and !(2 < 1) are both true, giving 1. The condition 1 > 2 || 0 is false,
		// giving -2 - 1 = -3. The braces group 8 - 4, so 4 / 2 - 1 = 1.
		assertEquals("[1.0, -3.0, 1.0]", Arrays.toString(v));
	}

	@Test
	public void evaluationsShareOnePathInLockstep() throws Exception {
		int before = CoinState.performed;
		assertEquals("[2.0, 5.0]", Arrays.toString(evaluate(AT + "eval E[ At(2) ] ;\neval E[ At(5) ] ;", OneStepOrWholeSimulation.ONESTEP)));
		// At(2) and At(5) step the same path, so only 5 steps are performed, not 2 + 5 = 7.
		assertEquals(5, CoinState.performed - before);
	}

	@Test
	public void wholeSimulationRunsToTheEndAtTheFirstStep() throws Exception {
		String q = "N() = s.rval(\"n\") ;\neval E[ #N() ] ;";
		assertEquals(1, evaluate(q, OneStepOrWholeSimulation.ONESTEP)[0], 0);
		// In whole-simulation mode the path has already run to its end when n is first read, so n
		// is 10 rather than 1.
		assertEquals(10, evaluate(q, OneStepOrWholeSimulation.WHOLESIMULATION)[0], 0);
	}
}
