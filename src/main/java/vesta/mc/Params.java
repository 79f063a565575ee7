package vesta.mc;

import java.io.Serializable;

/**
 * The parameters of an analysis, read by position from the text NewModelChecker builds:
 * pstop delta1 delta2 max bias caching.
 */
public class Params implements Serializable {
	private static final long serialVersionUID = 1L;
	public double pstop, delta1, delta2, bias;
	public int max, caching;
	public int sCount = 0; // the steps taken

	public Params(String params) {
		// Fields are split on single spaces. Fewer than six throws ArrayIndexOutOfBoundsException,
		// and extra fields are ignored. Two spaces in a row give an empty field, and that or a bad
		// number throws NumberFormatException.
		String[] v = params.trim().split(" ");
		pstop = Double.parseDouble(v[0]);
		delta1 = Double.parseDouble(v[1]);
		delta2 = Double.parseDouble(v[2]);
		max = Integer.parseInt(v[3]);
		bias = Double.parseDouble(v[4]);
		caching = Integer.parseInt(v[5]);
	}
} // Params
