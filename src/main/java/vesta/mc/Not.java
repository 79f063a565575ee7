/*
 * State formula that negates the wrapped formula; it is simple exactly when the operand is.
 */
package vesta.mc;

public class Not extends StateFormula {
  private StateFormula f; 

  private Not(StateFormula f) { 
    this.f = f;
    this.isSimple = f.isSimple;
  }

  public static StateFormula NOT(StateFormula f) {
    return new Not(f);
  }

  @Override
  public boolean sat(State s, double lower, double upper, Params params) {
    // The inner formula gets lower and upper swapped before its result is negated.
    return !f.sat(s, upper, lower, params);
  }

  @Override
  public String toString() {
    return "Not(" + f + ")";
  }
}
