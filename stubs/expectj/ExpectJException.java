// Stand-in for the expectj 1.x library's ExpectJException (the served expectj has another API).
package expectj;

public class ExpectJException extends Exception {
	private static final long serialVersionUID = 1L;

	public ExpectJException(String message, Throwable cause) {
		super(message, cause);
	}
} // ExpectJException
