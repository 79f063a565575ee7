package vesta.mc;

// Whether the simulation is performed one step at a time or as a whole
public enum OneStepOrWholeSimulation {
	ONESTEP, 
	WHOLESIMULATION;
}
