package vesta;

import org.eclipse.ui.console.MessageConsoleStream;

/**
 * Printing to the console of the caller (or to the standard output when there is none), and the
 * run settings that the analyses need but do not receive: the simulator classes, their own options and the block size.
 */
public class NewVesta {
	/**
	 * Static: one setting per JVM, shared by every analysis; until setRunSettings runs, the names
	 * are null and the block size 0.
	 */
	private static String classNameOfStateDescriptor;
	private static String classNameOfStateEvaluator;
	private static String otherParams;
	private static int numberOfSimulationsOfABlock;

	public static void setRunSettings(String stateDescriptor, String stateEvaluator, String simulatorOptions, int blockSize) {
		classNameOfStateDescriptor = stateDescriptor;
		classNameOfStateEvaluator = stateEvaluator;
		otherParams = simulatorOptions;
		numberOfSimulationsOfABlock = blockSize;
	} // setRunSettings

	public static String getClassNameOfStateDescriptor() {
		return classNameOfStateDescriptor;
	} // getClassNameOfStateDescriptor

	public static String getClassNameOfStateEvaluator() {
		return classNameOfStateEvaluator;
	} // getClassNameOfStateEvaluator

	public static String getOtherParams() {
		return otherParams;
	} // getOtherParams

	/**
	 * P treats a block size below 1 as 1.
	 */
	public static int getNumberOfSimulationsOfABlock() {
		return numberOfSimulationsOfABlock;
	} // getNumberOfSimulationsOfABlock

	/**
	 * Without a console stream, the text goes to standard output.
	 */
	public static void print(MessageConsoleStream out, String s) {
		if (out != null)
			out.print(s);
		else
			System.out.print(s);
	} // print

	public static void println(MessageConsoleStream out, String s) {
		if (out != null)
			out.println(s);
		else
			System.out.println(s);
	} // println
} // NewVesta
