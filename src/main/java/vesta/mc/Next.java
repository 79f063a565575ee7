/*
 * Path formula that advances the state one step, counts it in params.sCount, then checks the
 * wrapped state formula there.
 */
package vesta.mc;

public class Next extends PathFormula {
  private StateFormula f; 
  
  private Next(StateFormula f) { 
    this.f = f;
    this.isSimple = f.isSimple;
  }
  
  public static PathFormula NEXT(StateFormula f) { 
    return new Next(f);
  }

  @Override
  public boolean sat(State s, double lower, double upper, Params params) {
    // Advances s in place, so the caller's state ends one step ahead.
    s.next();
    ++params.sCount;
    return f.sat(s, lower, upper, params);
  }

  @Override
  public String toString() {
    return "Next(" + f + ")";
  }
}
