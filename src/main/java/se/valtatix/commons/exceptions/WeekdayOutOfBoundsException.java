package se.valtatix.commons.exceptions;

/**
 * Thrown for a zero-based weekday index outside 0 (Monday) to 6 (Sunday).
 */
public class WeekdayOutOfBoundsException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * The cause is kept, so the original index failure shows in the trace.
	 */
	public WeekdayOutOfBoundsException(int weekday, RuntimeException cause) {
		super("Weekday out of bounds (0-6): " + weekday, cause);
	}
}
