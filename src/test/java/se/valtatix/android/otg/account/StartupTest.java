/*
 * Drives the app's start through the stub device and PBX server in five account situations: no
 * account, one account, two accounts, a stored password the server rejects, and a server that
 * refuses the start. Each test boots a fresh Device and may add AccountManager accounts through
 * AccountSupport or change server-side user state through PbxStore. It then launches the start
 * screen, follows the activities started next, and asserts on views, shared preferences and the
 * remaining accounts. signedInAs reads the extension held in the data service cache, so it is
 * called only after MainActivity has come up.
 */
package se.valtatix.android.otg.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Instrumentation;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.valtatix.android.otg.R;
import se.valtatix.android.otg.activity.MainActivity;
import se.valtatix.android.otg.activity.StartupActivity;
import se.valtatix.android.otg.utils.FileUtils;
import se.valtatix.android.otg.utils.Utils;
import se.valtatix.api.internal.dto.SessionDTO;
import se.valtatix.api.internal.entity.ExtensionEntityKey;
import stubs.host.Device;
import stubs.server.PbxStore;
import testutil.AccountSupport;
import testutil.Ui;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {



	/** The extension the app has signed in as. */
	private static String signedInAs() {
		// Reaches the cached logged-in extension through MainActivity's static services and
		// returns its key as text, such as "extension-2" after bob is signed in.
		return MainActivity.getServices().getDataService().getCache().getLoggedInExtension().getKey().toString();
	}

	@Test
	public void noAccountOpensAnEmptySignIn() {
		// With no account added, the launch shows the start screen, and the next activity must be
		// the sign-in screen carrying AccountManager's authenticator-response extra.
		Device.boot();
		Activity startup = Device.launch();
		Activity auth = Device.next();
		assertTrue(auth instanceof AuthenticationActivity);
		assertTrue(auth.getIntent().hasExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE));
		// The enabled login button marks the form as ready; only then are the username field's
		// enabled state, empty text and the two hints checked.
		Device.waitFor(() -> auth.findViewById(R.id.login_button).isEnabled());
		assertTrue(auth.findViewById(R.id.login_username).isEnabled());
		assertEquals("", ((EditText) auth.findViewById(R.id.login_username)).getText().toString());
		assertEquals("User name|Password", ((EditText) auth.findViewById(R.id.login_username)).getHint() + "|" + ((EditText) auth.findViewById(R.id.login_password)).getHint());

		// Leaving the sign-in without signing in closes the app.
		auth.finish();
		// startup::isFinishing turning true shows that the start screen closed itself once the
		// sign-in was left.
		Device.waitFor(startup::isFinishing);
	}

	@Test
	public void oneAccountStartsMainWithoutSignIn() {
		Device.boot();
		// A single stored account makes the launch go straight to MainActivity, with no sign-in
		// screen in between.
		AccountSupport.addAccount("bob", "bob-pass");
		Device.launch();
		Activity main = Device.next();
		assertTrue(String.valueOf(main), main instanceof MainActivity);
		// The directory list containing Carol Carlsson shows that data loaded for bob, whose
		// extension key must be extension-2.
		Device.waitFor(() -> String.join("|", Ui.listTexts(main)).contains("Carol Carlsson"));
		assertEquals("extension-2", signedInAs());
		assertEquals("bob", Utils.getPreferenceString(main, "tvx-username", null));
		// The sign-in has recorded the username and an app version, expected to be 224, in
		// preferences.
		assertEquals(224, Utils.getPreferenceInt(main, "tvx-app-version", 0));

		// The next start is no upgrade: the contact types bob chose since are kept.
		Utils.getMultiProcessSharedPreferences(main).edit().putString("tvx-sync-contacts-types", "").commit();
		// An empty string is stored as bob's choice, so any reset to a default value on the second
		// boot and launch would show up as a non-empty value.
		Device.boot();
		Device.launch();
		Activity again = Device.next();
		assertTrue(String.valueOf(again), again instanceof MainActivity);
		assertEquals("", Utils.getMultiProcessSharedPreferences(again).getString("tvx-sync-contacts-types", null));
	}

	@Test
	public void pickingAnotherAccountDropsTheLastUsersCache() throws Exception {
		// Two accounts make the start screen show a list to choose from instead of moving on.
		PbxStore store = Device.boot().store();
		AccountSupport.addAccount("alice", "alice-pass");
		AccountSupport.addAccount("carol", "carol-pass");
		// Alice was the last user: her session is in the file cache.
		SessionDTO aliceSession = new SessionDTO();
		// A store copy of extension-1 is serialized as the SESSION cache entry in the cache
		// directory, and tvx-username is set to alice.
		aliceSession.setExtension(store.copy(store.extension(ExtensionEntityKey.fromString("extension-1"))));
		FileUtils.serialize(RuntimeEnvironment.getApplication().getCacheDir(), InternalApiDataService.CacheType.SESSION, aliceSession);
		Utils.getSharedPreferencesEditor(RuntimeEnvironment.getApplication()).putString("tvx-username", "alice").commit();

		Activity startup = Device.launch();
		assertTrue(startup instanceof StartupActivity);
		ListView list = startup.findViewById(android.R.id.list);
		// The adapter is set only after loading, and its rows must read alice, then carol.
		Device.waitFor(() -> list.getAdapter() != null);
		assertEquals("[alice, carol]", Ui.listTexts(startup).toString());
		// Alice is picked, and the screen is covered before the start goes on: on its return the list asks again.
		list.performItemClick(null, 0, 0);
		// The half-second sleep lets the pick begin; pause and resume through Instrumentation then
		// imitate another screen covering the start screen.
		Thread.sleep(500);
		Instrumentation system = new Instrumentation();
		system.callActivityOnPause(startup);
		Device.idle(500);
		system.callActivityOnResume(startup);
		// The adapter from before the resume is kept so the wait can tell a rebuilt list, which
		// has a new adapter instance, from the old one.
		Adapter first = list.getAdapter();
		Device.waitFor(() -> list.getAdapter() != first);
		// Choosing carol at position 1 must reach MainActivity signed in as extension-3, with
		// tvx-username replaced by carol.
		list.performItemClick(null, 1, 1);
		MainActivity main = Device.until(MainActivity.class);
		Device.waitFor(() -> String.join("|", Ui.listTexts(main)).contains("Bob Berg"));
		assertEquals("extension-3", signedInAs());
		assertEquals("carol", Utils.getPreferenceString(main, "tvx-username", null));
	}

	@Test
	public void storedPasswordThatIsNoLongerAcceptedEndsOnTheSignIn() {
		// The store's password for alice differs from the one saved in her account, so the stored
		// credentials fail at start.
		Device.boot().store().user("alice").password = "changed-by-admin";
		AccountSupport.addAccount("alice", "alice-pass");
		Device.launch();
		AuthenticationActivity auth = Device.until(AuthenticationActivity.class);
		Device.waitFor(() -> auth.findViewById(R.id.login_button).isEnabled());
		assertTrue(auth.findViewById(R.id.login_username).isShown());
		assertTrue(auth.findViewById(R.id.login_username).isEnabled());
		// The rejected account is removed, leaving no accounts in AccountManager.
		assertEquals(0, AccountSupport.accounts().length);
	}

	@Test
	public void refusedStartAsksToReenterTheCredentials() {
		PbxStore store = Device.boot().store();
		Account alice = AccountSupport.addAccount("alice", "alice-pass");
		// Blocking alice on the server makes the start refuse her even though her password
		// matches.
		store.user("alice").blocked = true;
		// A name typed on the sign-in screen before and left there does not replace the account's.
		Utils.getSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(Utils.PREFERENCE_KEY_TEMP_USERNAME, "bob").commit();
		// With the stale temporary username bob in preferences, the sign-in must still show alice,
		// passed as the account name extra, in a locked username field.
		Device.launch();
		Activity auth = Device.next();
		assertTrue(String.valueOf(auth), auth instanceof AuthenticationActivity);
		assertEquals("alice", auth.getIntent().getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
		Device.waitFor(() -> auth.findViewById(R.id.login_button).isEnabled());
		EditText username = auth.findViewById(R.id.login_username);
		assertEquals("alice", username.getText().toString());
		assertFalse(username.isEnabled());
		// The error text must equal the credentials warning string.
		assertEquals(auth.getString(R.string.warning_credentials), ((TextView) auth.findViewById(R.id.login_errormessage)).getText().toString());

		// The admin lifts the bar and gives alice a new password, which she enters.
		store.user("alice").blocked = false;
		// After the server changes, entering only the new password and tapping login must reach
		// MainActivity; one account remains, and its password is now alice-new.
		store.user("alice").password = "alice-new";
		((EditText) auth.findViewById(R.id.login_password)).setText("alice-new");
		auth.findViewById(R.id.login_button).performClick();
		MainActivity main = Device.until(MainActivity.class);
		Device.waitFor(() -> String.join("|", Ui.listTexts(main)).contains("Bob Berg"));
		assertEquals(1, AccountSupport.accounts().length);
		assertEquals("alice-new", AccountSupport.accountManager().getPassword(alice));
	}
}
