package vesta.multiquatex;

// A syntax error in a MultiQuaTEx query, naming its line and column
public class ParseException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Messages from the parser begin with "line L, column C: ".
	 */
	public ParseException(String message) {
		super(message);
	}
} // ParseException
