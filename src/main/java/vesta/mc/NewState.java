package vesta.mc;

import java.util.ArrayList;

import vesta.SeedListException;

/**
 * The class to extend in order to implement a simulator
 */
public abstract class NewState extends State {
	private static final long serialVersionUID = 619531764881203364L;
	private ArrayList<Integer> seeds; // the pool of seeds for each simulation
	private int numberOfSteps = 0; // the number of steps performed
	private IStateEvaluator stateEvaluator; // the class that provides the methods to evaluate the state
	private String modelName; // the path of the model to simulate
	private int currentSeed;
	/**
	 * Once set, next() and last() stop advancing the simulator but still count steps.
	 */
	private boolean lastStateAlreadyComputed = false;

	public ArrayList<Integer> getSeeds() {
		return seeds;
	} //getSeeds

	public int getNumberOfSteps() {
		return numberOfSteps;
	} //getNumberOfSteps
	
	public void setSeeds(ArrayList<Integer> seeds) {
		this.seeds = seeds;
	} //setSeeds

	public void setNumberOfSteps(int numberOfSteps) {
		this.numberOfSteps = numberOfSteps;
	} //setNumberOfSteps

	public void incrementNumberOfSteps() {
		this.numberOfSteps += 1;
	} //incrementNumerOfSteps

	public String getTimeAndSteps() {
		return "Time: " + this.getTime() + ", Steps: " + this.getNumberOfSteps();
	} //getTimeAndSteps

	public boolean isLastStateAlreadyComputed() {
		return lastStateAlreadyComputed;
	} //isLastStateAlreadyComputed

	public void setLastStateAlreadyComputed(boolean lastStateAlreadyComputed) {
		this.lastStateAlreadyComputed = lastStateAlreadyComputed;
	} //setLastStateAlreadyComputed

	// Checks that the model file exists
	public static boolean checkSimulatorCompilance(Object obj, String modelName) {
		NewModelChecker.checkIfFileExists(modelName);
		return true;
	} //checkSimulatorCompilance

	//**********************************************************************

	// The constructor
	public NewState(ParametersForState parameters) {
		stateEvaluator = parameters.getStateEvaluator();
		modelName = parameters.getModel();
		setNumberOfSteps(0);
		setLastStateAlreadyComputed(false);
	} //NewState
	
	public IStateEvaluator getStateEvaluator() {
		return stateEvaluator;
	} //getStateEvaluator
	
	public String getModelName() {
		return modelName;
	} //getModelName
	
	@Override
	public final void next() {
		if (!isLastStateAlreadyComputed()) {
			performOneStepOfSimulation();
			if (getIsSimulationFinished())
				setLastStateAlreadyComputed(true);
		} //if

		incrementNumberOfSteps();
	} //next
	
	// ******* This method must be implemented in order to have a simulator
	public abstract void performOneStepOfSimulation();
	
	/**
	 * Runs the whole simulation at most once per run, until duplicate() resets the flag.
	 */
	public final void last() {
		if (!isLastStateAlreadyComputed()) {
			performWholeSimulation();
			setLastStateAlreadyComputed(true);
		} //if

		incrementNumberOfSteps();
	} //last

	// ******* This method must be implemented and eventually overriten in order to have a simulator
	public abstract void performWholeSimulation();
	
	public boolean getIsSimulationFinished() { 
		return false;
	} //getIsSimulationFinished

	// ****** This method must be implemented and eventually overriten in order to have a simulator
	@Override
	public boolean sat(int labelIndex) { 
		return false;
	} //sat

	// Not supported yet	
	@Override
	public void pop() {} //pop
	
	// ****** This method must be implemented and eventually overriten in order to have a simulator
	@Override
	public abstract double getTime();
	
	@Override
	public final NewState duplicate() {
		setLastStateAlreadyComputed(false);
		setNumberOfSteps(0);
		
		// If no seeds are left, an exception is thrown.
		try {
			if (getSeeds().size() == 0) 
				throw new SeedListException("multivesta: not enough seeds have been provided to the server...");
			currentSeed = getSeeds().remove(getSeeds().size() - 1);
			setSimulatorForNewSimulation(getCurrentSeed());
				
		} catch (SeedListException e) {
			e.printStackTrace();
			System.out.println("Method duplicate: I do not have any other seed to initialize the new simulation (not enough seeds)");
			System.exit(1);
		} //catch

		return this;
	} // duplicate
	
	// This method must set the Simulator for the new simulation
	public abstract void setSimulatorForNewSimulation(int currentSeed);
	
	// Returns the value of the new seed after the duplicate method has been called
	public int getCurrentSeed() {
		return this.currentSeed;
	} // getCurrentSeed
	
	// Called to destroy the instance of the simulator; subclasses may override it
	public void destroyState(){}

} // NewState
