/*
 * Robolectric tests of the forgotten-password flow: the sign-in screen is switched to reset mode,
 * a token is requested for a username, and ResetPasswordActivity takes the PIN and a new password.
 * Assertions read the PbxServer store's resetTokens map and user passwords directly, so they check
 * what the server kept as well as the toasts and views. Cases are a full reset for a known user, a
 * request for an unknown user, and a wrong PIN entered through the enter-PIN link.
 */
package se.valtatix.android.otg.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import se.valtatix.android.otg.R;
import se.valtatix.android.otg.activity.ResetPasswordActivity;
import stubs.host.Device;
import stubs.server.PbxServer;
import testutil.AccountSupport;

@RunWith(RobolectricTestRunner.class)
public class PasswordResetTest {


	/**
	 * The store's map from issued PIN to username; the first test reads the PIN from its key and
	 * the user from its value.
	 */
	private static Map<String, String> tokens() {
		return PbxServer.start().store().data().resetTokens;
	}

	private static void requestReset(Activity auth, String user) {
		((EditText) auth.findViewById(R.id.login_username)).setText(user);
		auth.findViewById(R.id.login_forgotten).performClick();
		// The hidden password field confirms the screen is in reset mode before login_button is
		// pressed.
		assertEquals(View.GONE, auth.findViewById(R.id.login_password).getVisibility());
		auth.findViewById(R.id.login_button).performClick();
		// The answer arrives asynchronously; any toast appearing marks that it has been handled.
		Device.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
	}

	private static void enterPin(Activity reset, String pin, String password) {
		((EditText) reset.findViewById(R.id.reset_password_pin)).setText(pin);
		((EditText) reset.findViewById(R.id.reset_password_new_password)).setText(password);
		reset.findViewById(R.id.reset_password_button).performClick();
	}

	@Test
	public void requestedPinSetsTheNewPassword() {
		Activity auth = AccountSupport.openSignIn();
		requestReset(auth, "carol");
		assertEquals(auth.getString(R.string.ok_request_password_reset), ShadowToast.getTextOfLatestToast());
		// A successful request opens ResetPasswordActivity as the next activity.
		Activity reset = Device.next();
		assertTrue(reset instanceof ResetPasswordActivity);
		// Exactly one PIN was issued; its value is read from the store, so the test never predicts
		// it.
		assertEquals(1, tokens().size());
		String pin = tokens().keySet().iterator().next();
		assertEquals("carol", tokens().get(pin));

		enterPin(reset, pin, "carol-new");
		Device.waitFor(reset::isFinishing);
		assertEquals(reset.getString(R.string.ok_reset_password), ShadowToast.getTextOfLatestToast());
		assertEquals("carol-new", PbxServer.start().store().user("carol").password);
		// Once the screen finishes, the token has been used up and the map is empty again.
		assertTrue(tokens().isEmpty());
	}

	@Test
	public void unknownUserGetsNoPinAndReturnsToSignIn() {
		Activity auth = AccountSupport.openSignIn();
		requestReset(auth, "nobody");
		assertEquals(auth.getString(R.string.failed_to_request_password_reset), ShadowToast.getTextOfLatestToast());
		// After the failure the screen is back in sign-in mode: password field visible and the
		// button showing the sign-in label.
		assertEquals(View.VISIBLE, auth.findViewById(R.id.login_password).getVisibility());
		assertEquals(auth.getString(R.string.logindialog_login), ((TextView) auth.findViewById(R.id.login_button)).getText().toString());
		// No activity was started, so the reset screen never opened.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertTrue(tokens().isEmpty());
	}

	@Test
	public void wrongPinFromTheEnterPinLinkKeepsThePassword() {
		Activity auth = AccountSupport.openSignIn();
		// The enter-PIN link opens the reset screen without requesting a token first.
		auth.findViewById(R.id.login_enter_pin).performClick();
		Activity reset = Device.next();
		assertTrue(reset instanceof ResetPasswordActivity);
		enterPin(reset, "000000", "hacked");
		TextView status = reset.findViewById(R.id.reset_password_status);
		// Waits for both the status text and the re-enabled button, which together mark that the
		// server's answer was handled.
		Device.waitFor(() -> status.getText().length() > 0 && reset.findViewById(R.id.reset_password_button).isEnabled());
		assertEquals(reset.getString(R.string.failed_to_reset_password), status.getText().toString());
		// carol's password is unchanged and the reset screen stays open.
		assertEquals("carol-pass", PbxServer.start().store().user("carol").password);
		assertTrue(!reset.isFinishing());
	}
}
