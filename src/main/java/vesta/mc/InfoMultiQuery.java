package vesta.mc;

/**
 * What is known of a MultiQuaTEx query and its run: the analysis asked for, the evaluations with
 * their labels and parameter values, and, once run, their estimates and samples.
 */
public class InfoMultiQuery {
	/**
	 * After setAnalysis at most one of the five flags is true.
	 */
	private boolean autoBatchMeans, manualBatchMeans, autoReplDel, manualReplDel, warmup;
	private boolean parametric;
	private int numberOfLabels;
	private String[] labels; // each evaluation's label as written
	private int[] labelIndexes; // each evaluation's label, counted from 0
	private String[] variables; // each evaluation's parameter, or null
	private double[] values; // each evaluation's parameter value
	private int[][] ySamples; // for each query, the samples (or batches) of each evaluation
	private double[] means;
	private double[] ci; // the half-width of each interval
	private double[][] samples;

	// Selects one of the steady-state analyses: autoBM, manualBM, autoRD, manualRD, warmup; false for another name
	public boolean setAnalysis(String name) {
		// Every call resets all five flags, so an unknown name also clears an earlier choice;
		// names match in any case.
		autoBatchMeans = name.equalsIgnoreCase("autoBM");
		manualBatchMeans = name.equalsIgnoreCase("manualBM");
		autoReplDel = name.equalsIgnoreCase("autoRD");
		manualReplDel = name.equalsIgnoreCase("manualRD");
		warmup = name.equalsIgnoreCase("warmup");
		return autoBatchMeans || manualBatchMeans || autoReplDel || manualReplDel || warmup;
	} // setAnalysis

	public boolean isAutoBatchMeans() {
		return autoBatchMeans;
	} // isAutoBatchMeans

	public boolean isManualBatchMeans() {
		return manualBatchMeans;
	} // isManualBatchMeans

	public boolean isAutoReplDel() {
		return autoReplDel;
	} // isAutoReplDel

	public boolean isManualReplDel() {
		return manualReplDel;
	} // isManualReplDel

	public boolean isWarmup() {
		return warmup;
	} // isWarmup

	public boolean isParametric() {
		return parametric;
	} // isParametric

	/**
	 * The arrays are stored as given and must be parallel, one entry per evaluation; labels fixes
	 * their count.
	 */
	public void setEvaluations(boolean parametric, int numberOfLabels, String[] labels, int[] labelIndexes, String[] variables,
			double[] values) {
		this.parametric = parametric;
		this.numberOfLabels = numberOfLabels;
		this.labels = labels;
		this.labelIndexes = labelIndexes;
		this.variables = variables;
		this.values = values;
		// One row, for query 0, with one zero counter per evaluation.
		this.ySamples = new int[][] { new int[labels.length] };
	} // setEvaluations

	public int getNumberOfEvals() {
		// Valid only after setEvaluations; before it, labels is null.
		return labels.length;
	} // getNumberOfEvals

	public int getNumberOfLabels() {
		return numberOfLabels;
	} // getNumberOfLabels

	public int getLabelIndex(int evaluation) {
		return labelIndexes[evaluation];
	} // getLabelIndex

	public String getLabel(int evaluation) {
		return labels[evaluation];
	} // getLabel

	// The evaluation's parameter, or null
	public String getVariable(int evaluation) {
		return variables[evaluation];
	} // getVariable

	public double getValue(int evaluation) {
		return values[evaluation];
	} // getValue

	// The label, with the parameter and its value when there is one
	public String describe(int evaluation) {
		// Label "avg", parameter "t" and value 2 give "avg (t = 2.0)".
		return variables[evaluation] == null ? labels[evaluation] : labels[evaluation] + " (" + variables[evaluation] + " = " + values[evaluation] + ")";
	} // describe

	public int[] getYNSamples(int query) {
		return ySamples[query];
	} // getYNSamples

	public void initCi(int n) {
		// A new all-zero array of n half-widths, replacing any earlier one.
		ci = new double[n];
	} // initCi

	public double[] getCi() {
		return ci;
	} // getCi

	public double[] getMeans() {
		return means;
	} // getMeans

	public double[][] getSamples() {
		return samples;
	} // getSamples

	/**
	 * Means and samples stay null until this is called; the charts check for that.
	 */
	public void setResults(double[] means, double[][] samples) {
		this.means = means;
		this.samples = samples;
	} // setResults
} // InfoMultiQuery
