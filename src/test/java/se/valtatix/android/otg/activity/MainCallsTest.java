/*
 * Robolectric tests that sign a user in, tap call icons in the main screen's directory, and check
 * what each tap leads to: the call method dialog, a direct dial intent, a menu for a busy
 * colleague whose choices add or remove a presence notice in the stub PbxServer's store, a push
 * that reopens the main screen, and moving an ongoing call to the other phone. The tests run in
 * name order. Server-side data is read and changed through PbxServer.start().store(). Each check
 * polls with Device.waitFor until the screen or the store catches up.
 */
package se.valtatix.android.otg.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;

import java.util.List;
import java.util.Set;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import se.valtatix.android.otg.R;
import se.valtatix.android.otg.dialog.CallDialog;
import se.valtatix.android.otg.utils.Utils;
import se.valtatix.api.internal.dto.ActiveCallDTO;
import se.valtatix.api.internal.dto.ExtensionDTO;
import se.valtatix.api.internal.entity.ExtensionEntityKey;
import stubs.host.Device;
import stubs.server.PbxServer;
import stubs.server.PbxStore;
import testutil.MainScreenSupport;
import testutil.Ui;

/** Calling and the notice when a busy colleague is free again, from the main screen's directory. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainCallsTest {

	/** The number the call method dialog was opened for, once it shows. */
	static String callDialogNumber(MainActivity main) {
		// A one-element array lets the lambda store the fragment it finds, because a lambda may
		// only capture effectively final locals.
		Fragment[] dialog = new Fragment[1];
		Device.waitFor(() -> (dialog[0] = main.getFragmentManager().findFragmentByTag(main.getString(R.string.call))) != null);
		assertTrue(dialog[0] instanceof CallDialog);
		// The number comes from the arguments the dialog was opened with, under
		// CallDialog.EXTRA_DATA, and not from any text on screen.
		return dialog[0].getArguments().getString(CallDialog.EXTRA_DATA);
	}

	private static AlertDialog waitForDialog() {
		// Both checks are needed: there is no latest dialog before the first one is built, and an
		// earlier dialog may still be the latest after it has closed.
		Device.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Adds a '|' after each adapter item's text, so the items "A" and "B" give "A|B|", trailing
	 * bar included, which the exact match in the busy-colleague test relies on.
	 */
	private static String items(AlertDialog dialog) {
		ListView list = dialog.getListView();
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			out.append(list.getAdapter().getItem(i)).append('|');
		return out.toString();
	}

	@Test
	public void callIconAsksForTheMethodByDefaultAndDialsDirectlyWhenSet() {
		MainActivity main = Ui.signIn("alice", "alice-pass");
		// Alice is in no call: no toggle between phones is offered.
		assertTrue(main.findViewById(R.id.toggle_call_button).getVisibility() != View.VISIBLE);
		MainScreenSupport.tapCall(main, "Main menu");
		assertEquals("+4681234500", callDialogNumber(main));

		// commit() writes "direct" before the next tap reads it, and the grant below lets the app
		// start an ACTION_CALL intent, which needs CALL_PHONE.
		Utils.getSharedPreferencesEditor(main).putString("tvx-call-settings", "direct").commit();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CALL_PHONE");
		MainScreenSupport.tapCall(main, "Weekly meeting");
		Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		// The '+' of the number appears as %2B in the encoded tel: URI.
		assertEquals("tel:%2B4681234590", dial.getData().toString());
	}

	@Test
	public void busyColleagueOffersNoticeWhenAvailableAndItCanBeRemoved() {
		MainActivity main = Ui.signIn("alice", "alice-pass");
		PbxServer server = PbxServer.start();
		MainScreenSupport.tapCall(main, "Bob Berg");
		AlertDialog dialog = waitForDialog();
		assertEquals(main.getString(R.string.notify_me_when_available) + "|" + main.getString(R.string.call_anyway) + "|", items(dialog));
		// Item 0 asks for the notice; the server then records that extension-1 wants to hear when
		// extension-2 is free.
		shadowOf(dialog).clickOnItem(0);
		Device.waitFor(() -> main.getString(R.string.activated_presence_notification).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(Set.of("extension-2"), server.store().data().presenceNotifications.get("extension-1"));

		MainScreenSupport.tapCall(main, "Bob Berg");
		// Waiting for a different dialog first keeps waitForDialog from returning the earlier one
		// while it still shows.
		Device.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
		AlertDialog again = waitForDialog();
		// Once a notice exists, the first item offers to remove it instead.
		assertTrue(items(again).startsWith(main.getString(R.string.notify_me_when_available_remove)));
		shadowOf(again).clickOnItem(0);
		Device.waitFor(() -> main.getString(R.string.removed_presence_notification).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(server.store().data().presenceNotifications.get("extension-1").isEmpty());
	}

	@Test
	public void reachablePushCallsTheColleague() {
		MainActivity main = Ui.signIn("alice", "alice-pass");
		PbxStore store = PbxServer.start().store();
		ExtensionDTO carol = store.extension(ExtensionEntityKey.fromString("extension-3"));
		// Carol's first profile is activated on the server; waiting for her row to read Available
		// makes sure the main screen has that presence before the push arrives.
		store.setPresence(carol, PbxStore.activate(carol.getProfiles(), carol.getProfiles().get(0)));
		Device.waitFor(() -> String.join("|", MainScreenSupport.directoryTexts(main)).contains("Carol Carlsson|Available"));
		// The notice that Carol is reachable again is tapped: it opens the main screen anew, which calls her.
		MainActivity pushed = (MainActivity) Device.start(new Intent(main, MainActivity.class).putExtra("MessageType", "reachable").putExtra("EntityKey", "extension-3"));
		// The activity started from the push opens the call dialog by itself, with Carol's number.
		assertEquals("+4681234503", callDialogNumber(pushed));
	}

	@Test
	public void callAnywayCallsTheBusyColleaguesFixedNumber() {
		MainActivity main = Ui.signIn("alice", "alice-pass");
		MainScreenSupport.tapCall(main, "Bob Berg");
		// Item 1 is "call anyway", going by the item order asserted in the busy-colleague test.
		shadowOf(waitForDialog()).clickOnItem(1);
		assertEquals("+4681234502", callDialogNumber(main));
	}

	@Test
	public void ongoingCallIsToggledToTheOtherPhone() {
		MainActivity main = Ui.signIn("bob", "bob-pass");
		View toggle = main.findViewById(R.id.toggle_call_button);
		// Bob is in a call on his softphone and has a SIP account: the status bar offers the toggle.
		Device.waitFor(() -> toggle.getVisibility() == View.VISIBLE);
		toggle.performClick();
		// Waits until the server's record of Bob's first active call has type MEX, which shows
		// that the toggle reached the switchboard.
		ActiveCallDTO call = PbxServer.start().store().extension(ExtensionEntityKey.fromString("extension-2")).getActiveCalls().get(0);
		Device.waitFor(() -> call.getType() == ActiveCallDTO.ActiveCallType.MEX);
	}
}
