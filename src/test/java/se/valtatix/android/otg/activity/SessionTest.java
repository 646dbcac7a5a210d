/*
 * Robolectric tests of the session lifecycle of a signed-in user: registering the device as a push
 * client with the switchboard, keeping that registration current across restarts, and logging out
 * by choice or after an unauthorized answer. Each test signs alice in, reads the switchboard's
 * state through PbxServer and the app's preferences, and drives the UI through Device and Ui. The
 * helpers share two things: the live client list held by the server's store, and the app's
 * preferences. Tests mutate the client list directly to provoke re-registration or a failed
 * log-out.
 */
package se.valtatix.android.otg.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import se.valtatix.android.otg.R;
import se.valtatix.android.otg.account.AuthenticationActivity;
import se.valtatix.android.otg.utils.Utils;
import se.valtatix.api.internal.dto.ClientDTO;
import stubs.host.Device;
import stubs.host.HostContactsProvider;
import stubs.server.PbxServer;
import testutil.AccountSupport;
import testutil.Ui;

/** Push registration and logging out. The app's broadcasts reach MainActivity (peekService) and its lists read the phone book. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {


	/**
	 * computeIfAbsent stores an empty list when alice has no entry yet, so the list returned is
	 * the one the server reads; clearing it or setting a token on an element changes what the
	 * switchboard sees.
	 */
	private static List<ClientDTO> aliceClients() {
		return PbxServer.start().store().data().clients.computeIfAbsent("extension-1", k -> new ArrayList<>());
	}

	private static String pref(String key) {
		// A null default makes a missing key come back as null, which is what the log-out
		// assertions check for.
		return Utils.getPreferenceString(RuntimeEnvironment.getApplication(), key, null);
	}

	/** Signs alice in and waits until the app has registered this device for push. */
	private static MainActivity signInAndRegister() {
		MainActivity main = Ui.signIn("alice", "alice-pass");
		// Signing in returns before registration finishes; the stored client key only appears once
		// the server has answered, so later assertions on the client list wait for it here.
		Device.waitFor(() -> pref("GCM_PROPERTY_CLIENT_KEY") != null);
		return main;
	}

	private static MainActivity restart() {
		// The app is launched again over the existing state, and the caller gets whichever
		// MainActivity comes up.
		Device.launch();
		return Device.until(MainActivity.class);
	}

	private static void tapLogOut(MainActivity main) {
		// The log-out button is on the last tab, so the tab at index getTabCount() - 1 is clicked.
		android.support.design.widget.TabLayout tabs = main.findViewById(R.id.sliding_tabs);
		tabs.getChildAt(tabs.getTabCount() - 1).performClick();
		// A one-element array lets the waitFor lambda hand the found view out, because a lambda
		// can only capture an effectively final local.
		View[] button = new View[1];
		Device.waitFor(() -> (button[0] = main.findViewById(R.id.settingslayout_logoutbutton)) != null);
		button[0].performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog must be the log-out confirmation, so a different dialog popping up last fails
		// here rather than being confirmed by mistake.
		assertEquals(main.getString(R.string.log_out_confirmation), ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void signInRegistersThisDeviceForPush() {
		signInAndRegister();
		assertEquals(1, aliceClients().size());
		ClientDTO client = aliceClients().get(0);
		// The key the server stored for the client and the one the app saved locally must be the
		// same value, since later tests compare the two after restarts.
		assertEquals(pref("GCM_PROPERTY_CLIENT_KEY"), client.getKey().getKey());
		assertEquals(ClientDTO.ClientType.ANDROID, client.getType());
		assertEquals("Android", client.getDescription());
		assertEquals(pref("GCM_PROPERTY_REG_ID"), client.getToken());
		assertTrue(client.getToken() != null && !client.getToken().isEmpty());
	}

	@Test
	public void restartUpdatesTheRegisteredClient() {
		signInAndRegister();
		String key = pref("GCM_PROPERTY_CLIENT_KEY");
		String token = aliceClients().get(0).getToken();
		// Overwriting the server's token makes the later wait succeed only if the app sends its
		// token again on restart.
		aliceClients().get(0).setToken("stale");
		restart();
		Device.waitFor(() -> token.equals(aliceClients().get(0).getToken()));
		// Still one entry with the old key shows the restart updated the existing client and did
		// not add a second one.
		assertEquals(1, aliceClients().size());
		assertEquals(key, aliceClients().get(0).getKey().getKey());
		assertEquals(key, pref("GCM_PROPERTY_CLIENT_KEY"));
	}

	@Test
	public void restartRegistersAgainWhenTheServerForgotTheClient() {
		signInAndRegister();
		String key = pref("GCM_PROPERTY_CLIENT_KEY");
		// Emptying the server's list makes the app's saved key unknown to the server on the next
		// start.
		aliceClients().clear();
		restart();
		Device.waitFor(() -> aliceClients().size() == 1);
		// The new client gets a different key, and the local preference is only expected to catch
		// up with it later, hence the second wait.
		assertNotEquals(key, aliceClients().get(0).getKey().getKey());
		Device.waitFor(() -> aliceClients().get(0).getKey().getKey().equals(pref("GCM_PROPERTY_CLIENT_KEY")));
	}

	@Test
	public void logOutEndsEverythingAndReturnsToSignIn() {
		MainActivity main = signInAndRegister();
		// The session id is read from the multi-process preferences, not from the ones pref()
		// uses.
		String session = Utils.getMultiProcessSharedPreferences(main).getString("tvx-session", null);
		assertTrue(PbxServer.start().store().sessions().containsKey(session));
		tapLogOut(main);
		AuthenticationActivity auth = Device.until(AuthenticationActivity.class);
		assertTrue(main.isFinishing());
		// After log-out every trace is gone: the push client and session on the server, the
		// account, the saved user name and client key, and every file in the cache directory.
		assertTrue(aliceClients().isEmpty());
		assertFalse(PbxServer.start().store().sessions().containsKey(session));
		assertEquals(0, AccountSupport.accounts().length);
		assertNull(pref("tvx-username"));
		assertNull(pref("GCM_PROPERTY_CLIENT_KEY"));
		assertEquals(0, RuntimeEnvironment.getApplication().getCacheDir().list().length);
		assertTrue(auth.findViewById(R.id.login_username).isEnabled());
	}

	@Test
	public void logOutStopsWhenTheClientCannotBeUnregistered() {
		MainActivity main = signInAndRegister();
		// With the server's client list empty the unregister step cannot succeed, and log-out must
		// stop with a toast while the activity and account stay.
		aliceClients().clear();
		tapLogOut(main);
		Device.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(main.getString(R.string.log_out_failed), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		assertEquals(1, AccountSupport.accounts().length);
	}

	@Test
	public void unauthorizedAnswerLogsOut() {
		MainActivity main = signInAndRegister();
		// After the password changes on the server the test only waits; the sign-in screen has to
		// come from the app's own later requests being refused.
		PbxServer.start().store().user("alice").password = "changed-by-admin";
		AuthenticationActivity auth = Device.until(AuthenticationActivity.class);
		assertTrue(main.isFinishing());
		assertEquals(0, AccountSupport.accounts().length);
		assertTrue(auth.findViewById(R.id.login_username).isEnabled());
	}
}
