/*
 * Bounded next: holds when one step takes at most t time units and the wrapped formula then holds.
 */
package vesta.mc;

public class NextBounded extends PathFormula {
  private StateFormula f; 
  private double t;
  
  private NextBounded(StateFormula f, double t) { 
    this.f = f;
    this.t = t;
    this.isSimple = f.isSimple;
  }
  
  public static PathFormula NEXTB(StateFormula f, double t) { 
    return new NextBounded(f, t);
  }

  @Override
  public boolean sat(State s, double lower, double upper, Params params) {
    double initTime = s.getTime();
    s.next();
    ++params.sCount;
    // With t = 2, a step from time 1.0 to 3.5 elapses 2.5, so this returns false without
    // evaluating f.
    if(s.getTime() - initTime > t)
      return false;
    return f.sat(s, lower, upper, params);
  }

  @Override
  public String toString() {
    return "Next(" + f + "," + t + ")";
  }
}
