package vesta.mc;

import argparser.DoubleHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import org.eclipse.ui.console.MessageConsoleStream;

import vesta.FormulaType;
import vesta.NewVesta;
import vesta.multiquatex.MultiQuaTExParser;
import vesta.multiquatex.ast.queries.IMultiQuaTExQuery;
import vesta.quatex.NewQuatexEvaluator;
import vesta.statistics.normalitychecks.SupportedNormalityTests;

/**
 * Entry point that turns command-line style options into a run of the chosen analysis (CSL/PCTL,
 * MultiQuaTEx or plain simulation) and returns the printable result.
 */
public class NewModelChecker {
	
	// verify
	public String verify(int seedOfTheSeeds, OneStepOrWholeSimulation oneStepOrWhole, String model,
			String otherParams, String formula, String formulaRead, InfoMultiQuery infoMultiQuery, double delta1, double alpha, double beta, double delta2, 
		    double pstop, double bias, int caching, int max, Vector<DoubleHolder> arg, String[] servers, int kfactor, String classNameOfStateEvaluator, 
			int numberOfSimulationsOfABlock, String classNameOfStateDescriptor, int maxSim, double[] deltas, boolean verbose, int intermediateResults, 
			String formattedDate, boolean checkIfModelExists, String outputPath, MessageConsoleStream out, int pilotWarmup, int ibs, int numBatches, 
			double minVarAndersonDarling, SupportedNormalityTests normalityTest, int warmupMultiplier, int[] stepsManualRD, int[] givenLastStepsOfWarmup, 
			String nameOfTheJar, NewState preLoadedSimulatorState, boolean printAllSamples) throws vesta.multiquatex.ParseException {
		StringBuffer params = new StringBuffer();
		IMultiQuaTExQuery mqQuery = null;
		// psat and performSimulations build the simulator from these settings
		NewVesta.setRunSettings(classNameOfStateDescriptor, classNameOfStateEvaluator, otherParams, numberOfSimulationsOfABlock);

		// The simulator reads these six values by position, so the order pstop, delta1, delta2,
		// max, bias, caching must not change; each value is followed by one space.
		params.append(pstop + " ");

		params.append(delta1 + " ");

		params.append(delta2 + " ");

		params.append(max + " ");
		// A bias of exactly 1.0 is sent as 0.0, so the simulator never receives 1.0 for this slot.
		if(bias==1.0)
			params.append("0.0 "); // if bias is 1.0, I pass 0.0 to the simulator for this parameter
		else
			params.append(bias + " ");

		params.append(caching + " ");

		// Formatting the parameters for THE MODEL
		StringBuffer pm = new StringBuffer();
		// Fails early with an AnyException when the model path does not exist, before any parsing
		// or simulation starts.
		if(checkIfModelExists)
			checkIfFileExists(model);
		// Only .ctmc models take the numeric arguments; for other models pm stays empty.
		if(model != null && model.endsWith(".ctmc")){
			for(Iterator<DoubleHolder> iterator=arg.iterator(); iterator.hasNext(); ){
				DoubleHolder dh = iterator.next();
				pm.append(dh.value + " ");
			} // for
		} // if
		
		StateFormula s = null;
		P f = null;
		FormulaType ft = null;
		// The formula file name decides the analysis type, so it is required.
		if (formula == null)
			throw new AnyException("Formula not specified with -f option");
		
		// Checked by suffix: a .csl formula becomes type P when its top-level formula is
		// probabilistic, otherwise it stays plain CSL.
		if (formula.endsWith(".csl")) { //  if the formula is in CSL or PCTL
			s = CSLParser.parse(formula);
			ft = FormulaType.CSL;
			if (s instanceof P) {
				f = (P) s;
				ft = FormulaType.P;
			} // if
		} else if(formula.endsWith(".quatex") || formula.endsWith(".multiquatex")) { // if the formula is in QuaTEx
			// Parses formulaRead, the text of the query, while formula is used only for its file
			// name suffix.
			mqQuery = MultiQuaTExParser.parseString(formulaRead);
			
			// Now I validate the formula 
			String validation = mqQuery.validate();
			// Any validation result other than "OK" is returned as a failure string and nothing is
			// simulated.
			if(!validation.equals("OK")){
				NewVesta.println(out, "Validation of the MultiQuaTEx query failed. I terminate");
				return "PARSING FAILED: " + validation;
			}
				
			// I here do the first population of the infoMultiQuery, to know whether we have parametric evaluations or not
			mqQuery.populateInfoMultiQuery(infoMultiQuery);
			
			if(infoMultiQuery.isAutoBatchMeans() || infoMultiQuery.isManualBatchMeans()){
				// Batch means start each evaluation with numBatches - 4 batches; for example
				// numBatches = 30 gives 26 per evaluation.
				int[] ySamples = infoMultiQuery.getYNSamples(0); // the vector of the number of samples is 'flat'
				for(int i=0; i<infoMultiQuery.getNumberOfEvals(); i++){
					ySamples[i] = numBatches - 4; // we begin by assigning numBatches - 4 batches to each computation
				} // for
			} // if
			
			ft = FormulaType.QUATEX;
		} else if(formula.equalsIgnoreCase("simulation")) { // just for running the simulation
			ft = FormulaType.ONESIMULATION;
		} else {
			throw new AnyException(
					"a formula or multiquatex file, or the keyoword \"simulation\" to perform a simulation must be given with -f option. File name must end with .csl or .multiquatex");
		} // if
		
		String result = "";
		double rt = 0.0; // running time
		long tend;
		long tbegin = System.currentTimeMillis();
		// ft is always set here, because every unknown suffix has already thrown.
		switch (ft) {
		case QUATEX:
			// I prepare the vector of results
			double[] resProb;
			// Each analysis mode sizes the result array by the number of labels, except the
			// default mode, which sizes it by the number of actual eval clauses and expands deltas
			// to match.
			if(infoMultiQuery.isAutoBatchMeans() || infoMultiQuery.isManualBatchMeans()){
				int numberOfProbs = infoMultiQuery.getNumberOfLabels();
				resProb = new double[numberOfProbs];
				infoMultiQuery.initCi(numberOfProbs);
				// Block size is reset to 0 in batch-means and warmup modes.
				numberOfSimulationsOfABlock = 0;
			} else if(infoMultiQuery.isAutoReplDel() || infoMultiQuery.isManualReplDel()){
				int numberOfProbs = infoMultiQuery.getNumberOfLabels();
				resProb = new double[numberOfProbs];
				infoMultiQuery.initCi(numberOfProbs);
			} else if(infoMultiQuery.isWarmup()){
				int numberOfProbs = infoMultiQuery.getNumberOfLabels();
				resProb = new double[numberOfProbs];
				numberOfSimulationsOfABlock = 0;
			} else {
				int actualEvals = mqQuery.getNumberOfEvalClauses(false);
				resProb = new double[actualEvals];
				deltas = expandDeltas(deltas, actualEvals, infoMultiQuery.getNumberOfLabels());
				infoMultiQuery.initCi(actualEvals);
			} // if-else
			
			if(infoMultiQuery.isAutoBatchMeans() || infoMultiQuery.isManualBatchMeans())
				result = NewQuatexEvaluator.evalBatchMeans(seedOfTheSeeds, oneStepOrWhole, model, otherParams, mqQuery, alpha, delta1,  
						classNameOfStateEvaluator, classNameOfStateDescriptor,
						resProb, infoMultiQuery, maxSim, deltas, verbose, intermediateResults, formattedDate, outputPath, out, minVarAndersonDarling, normalityTest, ibs, 
						numBatches, warmupMultiplier, givenLastStepsOfWarmup, nameOfTheJar, preLoadedSimulatorState);
			else {
					// Every QuaTEx mode except batch means goes through the servers, so a null
					// server list is rejected here.
					if(servers == null) {
						String msg = "This type of analysis requires servers. Please provide them with the -l option.";
						System.out.println(msg);
						throw new UnsupportedOperationException(msg);
					} // if
					
					result = NewQuatexEvaluator.eval(seedOfTheSeeds, oneStepOrWhole, model, otherParams, formulaRead, mqQuery, alpha, delta1, params.toString(), servers,
						kfactor, classNameOfStateEvaluator, numberOfSimulationsOfABlock, classNameOfStateDescriptor, resProb, infoMultiQuery, maxSim, deltas, verbose, 
								intermediateResults, formattedDate, outputPath, out, pilotWarmup, ibs, numBatches, minVarAndersonDarling, normalityTest, warmupMultiplier, 
								stepsManualRD, givenLastStepsOfWarmup, printAllSamples);
			} // if-else
			break;
	        
		case CSL:
			NewVesta.println(out, "ModelChecker preparing to model check state formula: " + s);
			// Only reports that this case is unsupported; result stays empty.
			NewVesta.println(out, "Model Checking of a non-probabilistic CSL/PCTL formula (a formula *not* of the form P><p[phi]) is not currently supported.");
			break;
		case P:
			NewVesta.println(out, "ModelChecker preparing to model check probablisitc formula: " + f);
			result = f.psat(model, pm.toString(), formula, alpha, beta, params.toString(), servers, seedOfTheSeeds);
			break;        
		// Returns straight away with its own timing text, skipping the common "Results:" format
		// below.
		case ONESIMULATION:
			NewVesta.println(out, "ModelChecker preparing to perform a simulation");
			String[] res = NewQuatexEvaluator.performSimulations(seedOfTheSeeds, oneStepOrWhole, model, otherParams, params.toString(), servers, out);
			tend = System.currentTimeMillis();
			rt = 1.0 * (tend - tbegin) / 1000.0;
			StringBuilder sb = new StringBuilder("\nSimulations performed. Running time: " + rt + "\n");
			for (int i = 0; i < res.length; i++) {
				sb.append("Simulation from server " + i + ":\n");
				sb.append(res[i]);
			} // for
			return sb.toString();
		default:
			throw new AnyException("Problems in evaluating the formula: " + formula);
		} // switch
		
		// Timing covers only the analysis, not the parsing done before tbegin.
		tend = System.currentTimeMillis();
		rt = 1.0 * (tend - tbegin) / 1000.0;
		if(infoMultiQuery.isParametric()) // if we have parametric evaluations
			NewVesta.print(out, "Net time to perform the analysis: " + rt + " seconds\n");

		return "Results:\n" + result + "\nNet time to perform the analysis: " + rt + " seconds\n";
	} // verify
	
	// Throws an exception if the filename does not correspond to any existing file
	public static void checkIfFileExists(String file){
		File f = new File(file);
		if(!f.exists())
			throw new AnyException("Make sure " + file + " exists in the working directory "
					+ System.getProperty("user.dir"));
	} // checkIfFileExists

	// If a property has j objectives, then it corresponds to j evaluations. So, I first have to count the actual number of evaluations
	// and then expand the original vector of deltas. If the deltas are provided by index of evaluation instead of by property, they 
	// are not expanded. In other words, it is assumed that the given deltas are already in terms of number of evaluations
	public static double[] expandDeltas(double[] d, int k, int nOfMultiquery){
		if(d == null)
			return null;
		
		if(nOfMultiquery == 0 || k == d.length) // if the user has provided a number of deltas equal to the number of evaluations to perform
			return d;
		
		ArrayList<Double> deltas = new ArrayList<Double>();
		for(double delta : d){
			// Integer division: if k is not a multiple of nOfMultiquery, the result has fewer than
			// k entries.
			for(int j=0; j<k/nOfMultiquery; j++) // the number of actual evaluations must be divisible by the number of original multiquery provided by the user
				deltas.add(delta);
		} // for
		
		double[] deltasArray = new double[deltas.size()];
		int i=0;
		for(double delta : deltas){
			deltasArray[i] = delta;
			i++;
		} // for
		
		return deltasArray;
	} // expandDeltas

} // class
