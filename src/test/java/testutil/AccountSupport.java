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

	/**
	 * Drops what the app keeps in static fields for the life of its process: AuthenticationService's authenticator
	 * (holding the context and account manager it was made with) and FileUtils' cache file of each type (under the
	 * cache folder first used). Robolectric keeps statics from test to test, where each test has its own app and
	 * folders, so they would point into an earlier test; a device starts a new process anew.
	 */
	public static void newProcess() {
		try {
			Field authenticator = AuthenticationService.class.getDeclaredField("sAccountAuthenticator");
			authenticator.setAccessible(true);
			authenticator.set(null, null);
			Field files = FileUtils.class.getDeclaredField("FILES");
			files.setAccessible(true);
			((Map<?, ?>) files.get(null)).clear();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Ends the refresher threads of the test's main screens, as pausing them would (Robolectric pauses none), so they
	 * don't keep polling the switchboard stand-in during later tests.
	 */
	public static void stopRefreshers() {
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().startsWith("refresher-thread"))
				thread.interrupt();
	}

	/** From the launcher with no account: the sign-in screen, ready for input. */
	public static AuthenticationActivity openSignIn() {
		Device.boot();
		Device.launch();
		Activity auth = Device.next();
		assertTrue(auth instanceof AuthenticationActivity);
		Device.waitFor(() -> auth.findViewById(R.id.login_button).isEnabled());
		return (AuthenticationActivity) auth;
	}

	/** Types the credentials and presses the sign-in button. */
	public static void typeAndSignIn(Activity auth, String user, String password) {
		((EditText) auth.findViewById(R.id.login_username)).setText(user);
		((EditText) auth.findViewById(R.id.login_password)).setText(password);
		auth.findViewById(R.id.login_button).performClick();
	}

	public static AccountManager accountManager() {
		return AccountManager.get(RuntimeEnvironment.getApplication());
	}

	/** Adds an account of the app's type to the phone, as an earlier sign-in would have. */
	public static Account addAccount(String user, String password) {
		Account account = new Account(user, AuthenticationService.ACCOUNT_TYPE);
		accountManager().addAccountExplicitly(account, password, null);
		return account;
	}

	public static Account[] accounts() {
		return accountManager().getAccountsByType(AuthenticationService.ACCOUNT_TYPE);
	}
}
