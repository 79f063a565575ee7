package vesta.flan;

import cern.jet.random.engine.MersenneTwister;

import expectj.ExpectJ;
import expectj.ExpectJException;
import expectj.SpawnedProcess;

import it.gallaren.util.RandomEngineFacilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import vesta.mc.AnyException;
import vesta.mc.NewState;
import vesta.mc.ParametersForState;
import vesta.quatex.DEFAULTOBSERVATIONS;

/**
 * 
 * A simulator of PFLAN.
 * 
 * Parameters of the simulator: -rm root_module, the Maude module in which reductions and searches are performed.
 * -tt type_of_time, where type_of_time can be Discrete (default) or Continuous. This is used by the simulator for performing simulation steps.
 * -mc model_checker_command, the command used to run Maude (default is the bundled Maude with Z3).
 *
 */
public class PFLANState extends NewState {

	private static final long serialVersionUID = 7214766724999191754L;
	private static final String INITCONFIGURATION = "initFragment";
	private static final String INITCONFIGURATIONSORT = "Fragment";
	private static final String CONFIGURATIONSORT = "LabelledFragment";
	private static final String FOLDERPFLAN = "flan";
	private static final String FILEPFLANSMT = "pflanSMT.maude";
	private static final String FILEPMCMAUDE = "model-checker.maude";
	/**
	 * This is the prefix Maude prints before the reduced initial fragment.
	 */
	private static final String INITIALOUTPUTPREFIX = "result " + INITCONFIGURATIONSORT + ":";

	private static final String LOCALRESOURCE_FOLDERMaudeAndz3 = FOLDERPFLAN + "/" + "maudeAndZ3";
	private static final String maudeAndZ3Command = "./src/vesta/flan/flan/" + "maudeAndZ3/" + "maude.intelDarwin";
	private static final String maudeAndZ3Prelude = LOCALRESOURCE_FOLDERMaudeAndz3 + "/" + "lib" + "/" + "k-prelude.maude";
	private static final String maudeAndZ3BuiltinsInterface = LOCALRESOURCE_FOLDERMaudeAndz3 + "/" + "lib" + "/"
			+ "builtins-interface.maude";
	private static final String maudeAndZ3Builtins = LOCALRESOURCE_FOLDERMaudeAndz3 + "/" + "lib" + "/" + "oneBigFileContainingAllImportedByBuiltins.maude";

	private String modelString;

	private SpawnedProcess maude;

	private String term;

	/**
	 * DISCRETE stays unless the -tt option selects continuous time.
	 */
	private TimeType timeType = TimeType.DISCRETE;

	private String command;

	private String rootModule;

	private String modelCheckerFile;

	private String pFlanFile;

	private String maudeAndZ3PreludeFile;
	private String maudeAndZ3BuiltinsInterfaceFile;

	private String maudeAndZ3BuiltinsFile;

	private RandomEngineFacilities randomGenerator;
	
	
	private static String noMoreStates = "NOMORESTATES";
	
	
	// we prepare the Maude process (hopefully with Z3)
	private ExpectJ expectJ = new ExpectJ(null, -1L);
	
	// root module used when none is passed with -rm
	private static final String DEFAULT_ROOTMODULE = "NO-ROOT-MODULE-PROVIDED";

	public PFLANState(ParametersForState params) {
		super(params);

		// Only the file name is kept, so the model is always looked up in the working directory
		// whatever folders the given path had.
		File jf = new File(params.getModel());
		String mfname = jf.getName();
		jf = new File(mfname);

		if (!jf.exists()) {
			throw new AnyException("Make sure " + mfname + " exists in the working directory " + System.getProperty("user.dir"));
		}

		try {
			modelString = readFile(mfname);
		} catch (IOException ioe) {
			System.out.println("\n\n IOException EXCEPTION " + ioe.getMessage() + "\n\n\n\n");
			throw new AnyException("Error in loading the Maude file containing the model: \n", ioe);
		}

		rootModule = DEFAULT_ROOTMODULE;
		// Options are whitespace-separated, and each of -rm, -tt and -mc takes the token that
		// follows it.
		String[] splitted = params.getOtherParameters().split("\\s+");
		String s;
		String specifiedCommand = null;
		for (int i = 0; i < splitted.length; i++) {
			s = splitted[i];
			if ((s.equals("-rm") || s.equals("-tt") || s.equals("-mc")) && i + 1 == splitted.length)
				throw new AnyException("option " + s + " needs a value");
			if (s.equals("-rm"))
				rootModule = splitted[i+1];
			// Only "continuous" or "continuos", in any case, switch the time type. Any other value
			// leaves it DISCRETE.
			if (s.equals("-tt"))
				if (splitted[i + 1].equalsIgnoreCase("continuous") || splitted[i + 1].equalsIgnoreCase("continuos")) 
					this.timeType = TimeType.CONTINUOUS;
			if (s.equals("-mc")) {
				// the model checker command may span two tokens:
				// the second one is taken if it is not another option
				specifiedCommand = splitted[i + 1];
				if (splitted.length > i + 2 && !splitted[i + 2].startsWith("-")) {
					specifiedCommand += " " + splitted[i + 2];
				} 
					
			}
		}
		// Without -mc, the bundled Maude binary is run by a path relative to the working
		// directory.
		if (specifiedCommand != null)
			this.command = specifiedCommand;
		else
			this.command = maudeAndZ3Command;
	}
	
	/**
	 * Each simulation stops the previous Maude process and starts a new one, so no state carries
	 * over between runs.
	 */
	@Override
	public void setSimulatorForNewSimulation(int randomSeedOfSimulation) {
		// we create a new Maude process and load the PFLAN system specification
		createNewMaudeInstanceLoadPFLANLoadSystemSpecification();
		
		// The timestamp marks when each simulation's setup finished.
		DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS");
		Date date = new Date();
		System.out.println(dateFormat.format(date));
	}

	@Override
	public void performOneStepOfSimulation() {
		try {			
			// we use the search in rootModule command for computing the vector of 
			// one-step next states from the currently stored state of the fragment
			computeAndStoreNextState();

		} catch (ExpectJException e) {
			System.out.println("\n\nHHH\n\n");
			throw new AnyException("ExpectJException while generating the next step of the simulation in maude: \n", e);
		}
	}

	@Override
	public void performWholeSimulation() {
		// TODO check this performWholeSimulation of PFLAN
		try {			
			while (!isLastStateAlreadyComputed()) {
				// we use the search in rootModule command for computing the vector of 
				// one-step next states from the currently stored state of the fragment
				
				computeAndStoreNextState();
				// each step taken counts, as it does with ONESTEP, where the step that finds no
				// successor counts too: last() adds that one
				if (!isLastStateAlreadyComputed())
					incrementNumberOfSteps();
			}

		} catch (ExpectJException e) {
			System.out.println("\n\nHHH\n\n");
			throw new AnyException("ExpectJException while generating the next step of the simulation in maude: \n", e);
		}
	}

	@Override
	public double rval(int r) {
		// TODO check this rval for PFLAN
		try {
			// Observation 1 is answered locally with the step count. Every other index goes to the
			// model's val function.
			if (r == 1) {
				return this.getNumberOfSteps();
			}
			else {
			
				String maudeCommand = "red in " + rootModule + " : val(" + r + ", [ " + term + " ]) .";
				maude.send(maudeCommand + "\n");
				 
				return completeObservationEvaluation();
			}
		
		} catch (Exception e) {
			System.out.println("\n\nLLL\n\n");
			throw new AnyException("Error in querying val in maude: \n", e);
		}
	}

	@Override
	public double rval(String whichObservation) {
		// TODO check this rval for PFLAN
		try {
			whichObservation = whichObservation.trim();
			// The built-in observation names are matched without regard to case before the model's
			// val is asked.
			if(whichObservation.equalsIgnoreCase(DEFAULTOBSERVATIONS.STEPS.toString())) {
				return this.getNumberOfSteps();
			}
			if(whichObservation.equalsIgnoreCase(DEFAULTOBSERVATIONS.TERMINATED.toString())) {
				if(this.isLastStateAlreadyComputed())
					return 1.0;
				return 0.0;
			}
			if(whichObservation.equalsIgnoreCase(DEFAULTOBSERVATIONS.DEADLOCK.toString())) {
				if(!this.isLastStateAlreadyComputed())
					return 0.0;
				// the last state is already computed: it is a deadlock
				// unless the current fragment is the nil process

				// please note the "isNilProcess" is case sensitive
				String maudeCommand = "red in " + rootModule + " : val(\"isNilProcess\", [ " + term + " ]) .";
				maude.send(maudeCommand + "\n");
				 
				// a positive answer means no deadlock, hence we have to invert it
				double ret = completeObservationEvaluation();
				return (1.0 - ret);
			}
			else {
			
				String maudeCommand = "red in " + rootModule + " : val(" + whichObservation + ", [ " + term + " ]) .";
				maude.send(maudeCommand + "\n");
				 
				return completeObservationEvaluation();
			}
		
		} catch (Exception e) {
			System.out.println("\n\nLLL\n\n");
			throw new AnyException("Error in querying val in maude: \n", e);
		}
	}

	// specific for PFLAN
	public double completeObservationEvaluation() throws ExpectJException {
		// Only Float and FiniteFloat results are accepted. Any other reply, including an unreduced
		// val term, becomes an AnyException that carries Maude's output.
		String ret = maude.maudeStepReduceOrRewrite();

		if (ret.startsWith("result FiniteFloat:")) {
			String valString = ret.replaceFirst("result FiniteFloat:", "").trim();
			return Double.parseDouble(valString);
		}
		if (ret.startsWith("result Float:"))
		{
			String valString = ret.replaceFirst("result Float:", "").trim();
			return Double.parseDouble(valString);
		}
		// other cases raise exceptions
		System.out.println("\n\nIII\n\n");
		throw new AnyException("Error in invoking and executing maude: \n" + ret);
	}

	/**
	 * This never returns normally, because the JVM exits with status -1 first.
	 */
	@Override
	public double getTime() {
		// TODO check this getTime() for PFLAN
		// time does not make sense in PFLAN
		try {
			throw new Exception("The method getTime is not supported for PFLAN. Time does not make sense in PFLAN.");
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(-1);
		}
		return -1.0;
	}

	// ////////////////////////////////////
	// PRIVATE AUXILIARY METHODS
	// ////////////////////////////////////

	private void createNewMaudeInstanceLoadPFLANLoadSystemSpecification() {
		// TODO check this instance method for PFLAN

		// we create a new RandomEngineFacilities with the current seed
		// and we use it as the new random generator
		randomGenerator = new RandomEngineFacilities(new MersenneTwister(getCurrentSeed()));
		try {
			// here we make sure to stop the already running process if not null
			if(maude != null)
				maude.stop();
			
			
			// we start the Maude process with the current seed
			maude = expectJ.spawn(command + " -no-wrap -no-banner -random-seed=" + getCurrentSeed());
		} catch (Exception e) {
			System.out.println("\n\nEXCEPTION IN this.maude.stop(); " + e.getMessage() + "\n\n\n\n");
			throw new AnyException("Error in invoking maude (while creating the Maude process): \n", e);
		}

		try {			
			// Turning off print formatting keeps Maude's replies in the plain layout that the
			// prefix matching below expects.
			maude.send("set print format off .\n");
			
			// we load the necessary stored maude files (model-checker, pflanSMT, and k-prelude + k-builtins)
			loadNecessaryStoredMaudeFiles();

			// we load the model
			maude.send(modelString);
			
			// we compute the initial configuration
			String maudeCommand = "red in " + rootModule + " : " + INITCONFIGURATION + " .";
			maude.send(maudeCommand + "\n");
			String ret = maude.maudeStepReduceOrRewrite();

			// we store the initial state
			if (ret.startsWith(INITIALOUTPUTPREFIX)) {
				// For example "result Fragment: (P)" leaves "(P)" here. The substring further down
				// then strips the outer parentheses and leaves "P".
				term = ret.replaceFirst(INITIALOUTPUTPREFIX, "").trim();
			} else {
				String errorMessage;
				if (ret.equals("stream not ready")) {
					errorMessage = "PROBLEMS IN LOADING THE PFLAN MODEL. PLEASE USE THE MAUDE COMMAND LINE ENVIRONMENT TO ENSURE THAT THE MODEL HAS NO ERRORS.\n";
				} else {
					errorMessage = "Error in reducing the initial state of the system. Please, make sure that the system specification has an equation 'eq "
							+ INITCONFIGURATION
							+ " = the fragment representing the initial state':\n"
							+ ret
							+ "\n Otherwise, please check that the model has no errors by using the Maude command line environment.\n";
				}
				System.out.println(errorMessage);
				throw new AnyException(errorMessage);
			}

			// the initial configuration could not be reduced
			if (term.equals(INITCONFIGURATION)) {
				String message = "\n\n" + "PROBLEMS IN LOADING THEW PFLAN MODEL, AS IT IS NOT ABLE TO REDUCE "+ INITCONFIGURATION + ". PLEASE CHECK IT USING THE MAUDE COMMAND LINE ENVIRONMENT\n\n\n\n";
				System.out.println(message);
				throw new AnyException(message);
			}

			// we remove ( and ) from the fragment
			term = term.substring(1, term.length() - 1);
		} catch (ExpectJException e) {
			System.out.println("\n\n ExpectJException EXCEPTION " + e.getMessage() + "\n\n\n\n");
			throw new AnyException("Error in invoking and executing maude: \n", e);
		} catch (IOException ioe) {
			System.out.println("\n\n IOException EXCEPTION " + ioe.getMessage() + "\n\n\n\n");
			throw new AnyException("Error in loading the Maude stored necessary maude files: \n", ioe);
		}

	}

	private void loadNecessaryStoredMaudeFiles() throws IOException, ExpectJException {
		// we read the stored maude files only the first time
		if (maudeAndZ3BuiltinsInterfaceFile == null)
			maudeAndZ3BuiltinsInterfaceFile = readStoredMaudeFile(maudeAndZ3BuiltinsInterface);
		if (maudeAndZ3PreludeFile == null)
			maudeAndZ3PreludeFile = readStoredMaudeFile(maudeAndZ3Prelude);
		if (maudeAndZ3BuiltinsFile == null)
			maudeAndZ3BuiltinsFile = readStoredMaudeFile(maudeAndZ3Builtins);
		if (modelCheckerFile == null)
			modelCheckerFile = readStoredMaudeFile(FOLDERPFLAN + "/" + FILEPMCMAUDE);
		if (pFlanFile == null)
			pFlanFile = readStoredMaudeFile(FOLDERPFLAN + "/" + FILEPFLANSMT);

		// end of reading stored maude files

		// we load necessary stored maude files
		maude.send(maudeAndZ3BuiltinsInterfaceFile);
		maude.send(maudeAndZ3PreludeFile);
		maude.send(maudeAndZ3BuiltinsFile);
		maude.send(modelCheckerFile);
		maude.send(pFlanFile);
	}

	private String readStoredMaudeFile(String resource) throws IOException, ExpectJException {
		// The relative resource name resolves against this class's package, so the files are
		// looked up under vesta/flan/flan.
		BufferedReader br = new BufferedReader(new InputStreamReader(this.getClass().getResourceAsStream(resource)));
		StringBuffer readFile = new StringBuffer("");
		String line;
		while ((line = br.readLine()) != null) {
			readFile.append(line);
			readFile.append("\n");
		}
		br.close();
		// The extra trailing newline makes the next text sent to Maude start on a fresh line.
		readFile.append("\n");

		return readFile.toString();
	}

	private String readFile(String filePath) throws IOException {
		// read Maude file from filePath
		File f = new File(filePath);
		FileReader fr = new FileReader(f);
		BufferedReader br = new BufferedReader(fr);
		StringBuffer readFile = new StringBuffer("");
		String line;
		while ((line = br.readLine()) != null) {
			readFile.append(line);
			readFile.append("\n");
		}
		br.close();
		readFile.append("\n");

		return readFile.toString();
	}

	private void computeAndStoreNextState() throws ExpectJException {
		// The =>1 search yields every one-step successor. The rate is the last ';'-separated field
		// before "}[" in each result, and the next state is the bracketed text after it.
		String maudeCommand = "search in " + rootModule + " : [ " + term + " ] =>1 X:" + CONFIGURATIONSORT + " .";
		maude.send(maudeCommand + "\n");
		List<String> oneStepNextStates = maude.maudeStepSearchReturnCollectionOfResults();

		// something went wrong in searching the representation of the one-step next states
		if (oneStepNextStates == null) {
			String errorMessage = "Error in computing the one-step next states. This is the obtained output:\n" + oneStepNextStates;
			System.out.println(errorMessage);
			throw new AnyException(errorMessage);
		// there are no more next states, or deadlock is reached
		} else {
			// An empty result list means the current fragment has no successors, so the run ends
			// here.
			if (oneStepNextStates.isEmpty()) {
				// the simulation has finished as there are no more states
				this.setLastStateAlreadyComputed(true);
				return;
			}
		} 
		
		int indexOfChosenState = 0;
		// In continuous time every successor draws an exponential sample with its own rate and the
		// smallest sample wins, so a successor is chosen with probability proportional to its
		// rate. Because the comparison is strict, ties keep the lower index.
		if (timeType.equals(TimeType.CONTINUOUS)) {
			double rateVector[] = new double[oneStepNextStates.size()];
			double minSample = Double.MAX_VALUE;
			int indexOfMinSample = 0;
			double sample = 0.0;
			for (int l = 0; l < oneStepNextStates.size(); l++) {
				String successor = oneStepNextStates.get(l);
				String label = successor.substring(0, successor.indexOf("}["));
				rateVector[l] = Double.valueOf(label.substring(label.lastIndexOf(';') + 1).trim());
				sample = randomGenerator.sampleFromExponential(rateVector[l]);
				if (sample < minSample) {
					minSample = sample;
					indexOfMinSample = l;
				}
			}
			indexOfChosenState = indexOfMinSample;

		} 

		else if (timeType.equals(TimeType.DISCRETE)) {
			// In discrete time the rates are turned into running sums: rates 1 and 3 give [1, 4],
			// a draw of 0.7 picks index 0 and a draw of 2.5 picks index 1.
			double rateVector[] = new double[oneStepNextStates.size()];
			int m = 0;
			double uniformRandomVariable;
			// cumulative sum of the rates
			double cumulativeRate = 0.0;
			for (int l = 0; l < oneStepNextStates.size(); l++) {
				String successor = oneStepNextStates.get(l);
				String label = successor.substring(0, successor.indexOf("}["));
				rateVector[l] = Double.parseDouble(label.substring(label.lastIndexOf(';') + 1).trim());
				cumulativeRate = cumulativeRate + rateVector[l];
				rateVector[l] = cumulativeRate;
			}

			uniformRandomVariable = randomGenerator.nextDouble() * cumulativeRate;
			while (uniformRandomVariable > rateVector[m]) {
				m++;
			}
			indexOfChosenState = m;
		}

		// we pick the selected next state
		String chosenState = oneStepNextStates.get(indexOfChosenState);

		// we extract the representation of the reached next state
		chosenState = chosenState.substring(chosenState.indexOf("}[") + 2, chosenState.lastIndexOf("]\n"));

		// we store it
		term = chosenState;
	}

	public String getTerm() {
		return term;
	}

	public void stop() {
		maude.stop();
	}

	// the servers destroy the state when a request is done: its Maude process ends with it
	@Override
	public void destroyState() {
		if (maude != null)
			stop();
	}

	@Override
	public String toString() {
		return "Steps: " + getNumberOfSteps() + ", current state: " + getTerm();
	}
}
