package testutil;

import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;

import se.valtatix.android.otg.R;
import se.valtatix.android.otg.account.AuthenticationActivity;
import se.valtatix.android.otg.account.AuthenticationService;
import se.valtatix.android.otg.utils.FileUtils;
import stubs.host.Device;

/** Helpers for the sign-in, start-up and session tests: the sign-in screen and the phone's accounts. */
public final class AccountSupport {
	private AccountSupport() {
	}



	/** From the launcher with no account: the sign-in screen, ready for input. */
	public static AuthenticationActivity openSignIn() {
		Device.boot();
		Device.launch();
		Activity auth = Device.next();
		assertTrue(auth instanceof AuthenticationActivity);
		// Returns only once the sign-in button is enabled, so a caller that types and clicks next
		// is not racing the screen's setup.
		Device.waitFor(() -> auth.findViewById(R.id.login_button).isEnabled());
		return (AuthenticationActivity) auth;
	}

	/** Types the credentials and presses the sign-in button. */
	public static void typeAndSignIn(Activity auth, String user, String password) {
		((EditText) auth.findViewById(R.id.login_username)).setText(user);
		((EditText) auth.findViewById(R.id.login_password)).setText(password);
		auth.findViewById(R.id.login_button).performClick();
	}

	/**
	 * Tied to the test's application, so every helper here reads and writes the same accounts.
	 */
	public static AccountManager accountManager() {
		return AccountManager.get(RuntimeEnvironment.getApplication());
	}

	/** Adds an account of the app's type to the phone, as an earlier sign-in would have. */
	public static Account addAccount(String user, String password) {
		// Only accounts of the app's type are returned by accounts(); one of another type would
		// not show up there.
		Account account = new Account(user, AuthenticationService.ACCOUNT_TYPE);
		accountManager().addAccountExplicitly(account, password, null);
		return account;
	}

	public static Account[] accounts() {
		return accountManager().getAccountsByType(AuthenticationService.ACCOUNT_TYPE);
	}
}
