/*
 * Disjunction of two state formulas, simple only when both operands are simple.
 */
package vesta.mc;

public class Or extends StateFormula {  // state formula
  private StateFormula f1, f2; 
  
  private Or(StateFormula f1, StateFormula f2) { 
    this.f1 = f1;
    this.f2 = f2;
    this.isSimple = f1.isSimple && f2.isSimple;
  }
  
  public static StateFormula OR(StateFormula f1, StateFormula f2) { 
    return new Or(f1, f2);
  }

  @Override
  public boolean sat(State s, double lower, double upper, Params params) {
    // Each operand gets half of lower, so lower 0.1 gives 0.05 each; f2 runs only when f1 fails.
    if (!f1.sat(s, lower/2.0, upper, params) && !f2.sat(s, lower/2.0, upper, params))
      return false;
    else  
      return true;
  }

  @Override
  public String toString() {
    return "Or(" + f1 + "," + f2 + ")";
  }
}
