/*
 * Tests the Gaussian process trainer in two ways. One way runs its command line, whose printed
 * output is captured and searched for fold lines and the average error. The other calls traingp
 * and readData directly on small in-memory data or small written files. The train helper keeps the
 * returned GPResult in the field result, so a test can check the metrics next to the printed
 * lines. Paths such as "../examples/gp" and the files that Cli.write creates are resolved against
 * the working directory.
 */
package brideRen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import no.uib.cipr.matrix.DenseMatrix;
import no.uib.cipr.matrix.DenseVector;

import vesta.Cli;

public class GaussianProcessTest {
	/**
	 * Unlike Cli.run, this captures GaussianProcess.main's output without echoing it, and it skips
	 * the unified entry point.
	 */
	private static String main(String... args) {
		return Cli.printed(() -> GaussianProcess.main(args));
	}

	@Test
	public void crossValidationOfTheExampleHasLowError() {
		String out = main("-trainX", "../examples/gp/X.mtx", "-traint", "../examples/gp/t.txt", "-xv", "4");
		// With four folds, this passes only when fold numbers reach 3 and no further.
		assertTrue(out, out.contains("Fold: 3") && !out.contains("Fold: 4"));
		assertTrue(out, Cli.number(out, "Average Error  :") < 10);
	}

	@Test
	public void tooFewTargetsOrTooManyFolds() throws Exception {
		// Three target values, fewer than the rows of X.mtx, must be refused before any fold runs.
		String out = main("-trainX", "../examples/gp/X.mtx", "-traint", Cli.write("t3.txt", "1\n-1\n1\n"));
		assertTrue(out, out.contains("does not contain enough target values") && !out.contains("Fold:"));
		// Asking for 97 folds must also end without printing any fold.
		out = main("-trainX", "../examples/gp/X.mtx", "-traint", "../examples/gp/t.txt", "-xv", "97");
		assertFalse(out, out.contains("Fold:"));
	}

	/**
	 * This is set inside the lambda in train, because a lambda cannot assign a local variable; it
	 * is read after train returns.
	 */
	private GPResult result;

	// Trains on four points of a line and prints one line per iteration for the test points -1.5 and 1.5
	private String[] train(double... testt) {
		DenseMatrix x = new DenseMatrix(new double[][] { { -2 }, { -1 }, { 1 }, { 2 } });
		DenseVector t = new DenseVector(new double[] { -1, -1, 1, 1 });
		DenseMatrix testX = new DenseMatrix(new double[][] { { -1.5 }, { 1.5 } });
		// Splitting on newlines gives one array element per printed line, so the array length
		// counts iterations.
		return Cli.printed(() -> result = new GaussianProcess().traingp(x, t, testX, new DenseVector(testt), GaussianProcess.RBF, 0.01, false)).split("\\n");
	}

	@Test
	public void trainingGoesOnWhileTheTestLikelihoodImproves() {
		// Training starts from random values, so each claim is checked over ten independent runs.
		for (int run = 0; run < 10; run++) { // training starts from random values
			assertEquals(20, train(-1, 1).length); // up to the cap of 20 iterations
			// -1.5 labelled 1: the likelihood soon falls, and the metrics are those of the best iteration
			String[] lines = train(1, 1);
			assertEquals(1.0, result.fScore, 0);
			assertTrue(lines.length < 20);
			// A three-line run is accepted as it stands; otherwise the final printed predLike must
			// exceed the one printed before it.
			assertTrue(lines.length == 3 || Cli.number(lines[lines.length - 1], "predLike") > Cli.number(lines[lines.length - 2], "predLike"));
		}
	}

	@Test
	public void testTargetsFollowTheTestRows() throws Exception {
		GaussianProcess gp = new GaussianProcess();
		// A 2x2 identity matrix in Matrix Market coordinate form gives two test rows, matched by
		// the two targets written next, so tTest must hold 2 values.
		String x = Cli.write("x2.mtx", "%%MatrixMarket matrix coordinate real general\n2 2 2\n1 1 1.0\n2 2 1.0\n");
		assertTrue(gp.readData(true, new File("../examples/gp/X.mtx"), new File("../examples/gp/t.txt"), new File(x),
				new File(Cli.write("t2.txt", "1\n-1\n"))));
		assertEquals(2, gp.tTest.size());
	}
}
