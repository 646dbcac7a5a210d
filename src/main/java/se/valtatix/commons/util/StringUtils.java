/*
 * Non-instantiable holder of static string checks and padding; null handling follows
 * commons-lang3, so isBlank(null) and isEmpty(null) are true.
 */
package se.valtatix.commons.util;

/**
 * String helpers; each hands on to commons-lang3's StringUtils.
 */
public final class StringUtils {

	private StringUtils() { }

	public static boolean isBlank(String str) {
		return org.apache.commons.lang3.StringUtils.isBlank(str);
	}

	public static boolean isEmpty(String str) {
		return org.apache.commons.lang3.StringUtils.isEmpty(str);
	}

	public static boolean isNumeric(String str) {
		return org.apache.commons.lang3.StringUtils.isNumeric(str);
	}

	/**
	 * For example leftPad("7", 3, "0") gives "007".
	 */
	public static String leftPad(String str, int size, String padStr) {
		return org.apache.commons.lang3.StringUtils.leftPad(str, size, padStr);
	}
}
