package se.valtatix.commons.exceptions;

/**
 * Thrown when a translation cannot be made or generated. Unchecked, as it is thrown from
 * toString().
 */
public class TranslationException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * Carries only the message; there is no constructor taking a cause.
	 */
	public TranslationException(String message) {
		super(message);
	}
}
