package vesta;

// Thrown when a simulator is asked for a new simulation but has no seed left
public class SeedListException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Checked, unlike AnyException, so callers must catch or declare it.
	 */
	public SeedListException(String message) {
		super(message);
	}
} // SeedListException
