package brideRen;

import no.uib.cipr.matrix.Vector;

// The outcome of training and testing a Gaussian process classifier
public class GPResult {
	public double testError, precision, recall, fScore, cutOff;
	public int numExamples;
	public double[] predictions;
	/**
	 * This is the matrix-toolkits Vector, not java.util.Vector.
	 */
	public Vector testValues;
}
