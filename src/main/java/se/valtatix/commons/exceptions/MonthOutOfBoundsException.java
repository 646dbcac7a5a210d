package se.valtatix.commons.exceptions;

/**
 * Thrown for a zero-based month index outside 0 to 11.
 */
public class MonthOutOfBoundsException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * The cause is kept, so the original index failure shows in the trace.
	 */
	public MonthOutOfBoundsException(int month, RuntimeException cause) {
		super("Month out of bounds (0-11): " + month, cause);
	}
}
