package se.valtatix.android.otg.account;

/**
 * Outcome of a sign-in attempt in AuthenticationActivity. The message is shown on failure; an
 * empty message means the credentials warning is shown instead.
 */
public class LoginResult {

	private final boolean success;
	private final String message;

	/**
	 * Both fields are final, so a result never changes after it is created.
	 */
	public LoginResult(boolean success, String message) {
		this.success = success;
		this.message = message;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getMessage() {
		return message;
	}
}
