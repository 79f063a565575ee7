// Stand-in for the argparser library's DoubleHolder (not served): only the public value that
// NewModelChecker reads.
package argparser;

public class DoubleHolder {
	public double value;
} // DoubleHolder
