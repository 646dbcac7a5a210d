/* Stand-in for android.net.sip.SipException (android.net.sip is not in the SDK 35 android-all jar). */
package android.net.sip;

/**
 * Unlike the real class, there is no constructor taking a cause.
 */
public class SipException extends Exception {

	public SipException(String message) {
		super(message);
	}
}
