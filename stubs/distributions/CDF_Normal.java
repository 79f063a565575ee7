// Stand-in for the distributions library's CDF_Normal (not served): the standard normal CDF,
// handed on to commons-math3.
package distributions;

import org.apache.commons.math3.distribution.NormalDistribution;

public class CDF_Normal {
	private static final NormalDistribution STANDARD = new NormalDistribution();

	public static double normp(double z) {
		return STANDARD.cumulativeProbability(z);
	} // normp
} // CDF_Normal
