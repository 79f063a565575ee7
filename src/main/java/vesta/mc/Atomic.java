package vesta.mc;

// An atomic proposition: the state's label with this index
public class Atomic extends StateFormula {
	private static final long serialVersionUID = 1L;
	private final int label;

	public Atomic(int label) {
		this.label = label;
		// Simple: it is decided in a single state, by that state's label alone.
		this.isSimple = true;
	}

	@Override
	public boolean sat(State s, double lower, double upper, Params params) {
		return s.sat(label);
	} // sat

	@Override
	public String toString() {
		return String.valueOf(label);
	} // toString
} // Atomic
