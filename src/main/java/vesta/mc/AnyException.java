package vesta.mc;

// The unchecked exception of the model checker and its simulators
public class AnyException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so it crosses methods and Runnables with no throws clause.
	 */
	public AnyException(String message) {
		super(message);
	}

	public AnyException(String message, Throwable cause) {
		super(message, cause);
	}
} // AnyException
