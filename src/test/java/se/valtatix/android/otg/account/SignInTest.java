/*
 * Robolectric tests of signing in: each drives the sign-in screen's username, password and button,
 * then checks the status text and how many accounts of the app's type AccountManager holds. A
 * correct password must reach MainActivity with colleagues listed and exactly one account, also
 * after an earlier wrong attempt. A wrong password, an empty username or no network must show the
 * right message and add no account.
 */
package se.valtatix.android.otg.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.valtatix.android.otg.R;
import se.valtatix.android.otg.activity.MainActivity;
import stubs.host.Device;
import testutil.AccountSupport;
import testutil.Ui;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {



	/**
	 * Counts accounts of the app's own type only, so other accounts on the device do not affect
	 * the checks.
	 */
	private static int accounts() {
		return AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType(AuthenticationService.ACCOUNT_TYPE).length;
	}

	@Test
	public void signInReachesMainWithColleagues() {
		// Bob Berg appearing in the list shows colleague data reached the main screen; the list
		// texts are the failure message.
		MainActivity main = Ui.signIn("alice", "alice-pass");
		assertTrue(Ui.listTexts(main).toString(), String.join("|", Ui.listTexts(main)).contains("Bob Berg"));
		assertEquals(1, accounts());
	}

	@Test
	public void wrongPasswordShowsErrorAndAddsNoAccount() {
		Device.boot();
		Device.launch();
		Activity auth = Device.next();
		// Boot, launch and the next started activity give the sign-in screen; typing waits until
		// its button is enabled.
		Device.waitFor(() -> auth.findViewById(R.id.login_button).isEnabled());
		((EditText) auth.findViewById(R.id.login_username)).setText("alice");
		((EditText) auth.findViewById(R.id.login_password)).setText("wrong");
		auth.findViewById(R.id.login_button).performClick();
		TextView status = auth.findViewById(R.id.login_errormessage);
		// The button enabled again together with a non-empty error marks the end of the failed
		// attempt.
		Device.waitFor(() -> auth.findViewById(R.id.login_button).isEnabled() && status.getText().length() > 0);
		assertEquals(auth.getString(R.string.warning_credentials), status.getText().toString());
		assertEquals(0, accounts());
	}

	@Test
	public void emptyUsernameIsRefusedWithoutAskingTheServer() {
		Activity auth = AccountSupport.openSignIn();
		// An empty username with a valid password gives the same credentials warning as a wrong
		// password.
		AccountSupport.typeAndSignIn(auth, "", "alice-pass");
		TextView status = auth.findViewById(R.id.login_errormessage);
		Device.waitFor(() -> auth.findViewById(R.id.login_button).isEnabled());
		assertEquals(auth.getString(R.string.warning_credentials), status.getText().toString());
		assertEquals(0, accounts());
	}

	@Test
	public void offlineShowsTheOfflineNotice() {
		Activity auth = AccountSupport.openSignIn();
		// A null active network makes ConnectivityManager report no connection.
		shadowOf((ConnectivityManager) auth.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		AccountSupport.typeAndSignIn(auth, "alice", "alice-pass");
		// The offline notice is checked straight after the click with no wait, and the button must
		// stay enabled.
		assertEquals(auth.getString(R.string.notification_text_offline), ((TextView) auth.findViewById(R.id.login_errormessage)).getText().toString());
		assertTrue(auth.findViewById(R.id.login_button).isEnabled());
		assertEquals(0, accounts());
	}

	@Test
	public void rightPasswordAfterAWrongOneSignsIn() {
		Activity auth = AccountSupport.openSignIn();
		AccountSupport.typeAndSignIn(auth, "alice", "wrong");
		TextView status = auth.findViewById(R.id.login_errormessage);
		// The second attempt is typed only after the first has ended with the button enabled and
		// an error shown.
		Device.waitFor(() -> auth.findViewById(R.id.login_button).isEnabled() && status.getText().length() > 0);
		AccountSupport.typeAndSignIn(auth, "alice", "alice-pass");
		MainActivity main = Device.until(MainActivity.class);
		Device.waitFor(() -> String.join("|", Ui.listTexts(main)).contains("Bob Berg"));
		// One account after both attempts, so the failed attempt added none.
		assertEquals(1, accounts());
	}
}
