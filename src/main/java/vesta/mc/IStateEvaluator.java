package vesta.mc;

// The type of the optional state evaluator named with -se and handed to the simulator
public interface IStateEvaluator {
}
