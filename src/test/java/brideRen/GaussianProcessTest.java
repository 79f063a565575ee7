package brideRen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import vesta.Cli;

public class GaussianProcessTest {
	private static String main(String... args) {
		java.io.PrintStream stdout = System.out;
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		System.setOut(new java.io.PrintStream(out, true));
		try {
			GaussianProcess.main(args);
		} finally {
			System.setOut(stdout);
		}
		return out.toString();
	}

	@Test
	public void crossValidationOfTheExampleHasLowError() {
		String out = main("-trainX", "../examples/gp/X.mtx", "-traint", "../examples/gp/t.txt", "-xv", "4");
		assertTrue(out, out.contains("Fold: 3") && !out.contains("Fold: 4"));
		assertTrue(out, Cli.number(out, "Average Error  :") < 10);
	}

	@Test
	public void tooFewTargetsOrTooManyFolds() throws Exception {
		String out = main("-trainX", "../examples/gp/X.mtx", "-traint", Cli.write("t3.txt", "1\n-1\n1\n"));
		assertTrue(out, out.contains("does not contain enough target values") && !out.contains("Fold:"));
		out = main("-trainX", "../examples/gp/X.mtx", "-traint", "../examples/gp/t.txt", "-xv", "97");
		assertFalse(out, out.contains("Fold:"));
	}

	@Test
	public void testTargetsFollowTheTestRows() throws Exception {
		GaussianProcess gp = new GaussianProcess();
		String x = Cli.write("x2.mtx", "%%MatrixMarket matrix coordinate real general\n2 2 2\n1 1 1.0\n2 2 1.0\n");
		assertTrue(gp.readData(true, new File("../examples/gp/X.mtx"), new File("../examples/gp/t.txt"), new File(x),
				new File(Cli.write("t2.txt", "1\n-1\n"))));
		assertEquals(2, gp.tTest.size());
	}
}
