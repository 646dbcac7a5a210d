/*
 * Robolectric tests of the settings tab and the dialogs it opens: call method, position sharing,
 * how colleagues are grouped, sorted and filtered, contact sync, caller lookup retention,
 * notification sound, mobile data, caller ID and about. Each test signs a user in, uses the
 * CallsAndSettingsSupport helpers to tap rows, dialog items and buttons, then checks the stored
 * preference, the server's extension or the started Intent. The settings keep values in two
 * stores, the regular shared preferences and the multi-process ones, and each check reads the
 * store its key is written to.
 */
package se.valtatix.android.otg.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.CallsAndSettingsSupport.*;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import se.valtatix.android.otg.R;
import se.valtatix.android.otg.account.AuthenticationService;
import se.valtatix.android.otg.activity.AboutActivity;
import se.valtatix.android.otg.activity.InfoActivity;
import se.valtatix.android.otg.activity.MainActivity;
import se.valtatix.android.otg.activity.ProfileEditActivity;
import se.valtatix.android.otg.utils.Utils;
import se.valtatix.api.internal.dto.ExtensionDTO;
import se.valtatix.api.internal.dto.PositionDTO;
import se.valtatix.api.internal.entity.ExtensionEntityKey;
import stubs.host.Device;
import stubs.server.PbxServer;
import testutil.Ui;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {


	private static SharedPreferences prefs() {
		return Utils.getSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private static SharedPreferences multiProcessPrefs() {
		return Utils.getMultiProcessSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Returns the server's own extension object, so changes made to it are what the app fetches
	 * next.
	 */
	private static ExtensionDTO stored(String key) {
		return PbxServer.start().store().extension(ExtensionEntityKey.fromString(key));
	}

	/** Opens the "Colleagues and contacts" dialog and returns its list. */
	private static ListView colleaguesSettings(MainActivity main) {
		tapRow(openSettings(main), main.getString(R.string.settings_colleagues_and_contacts));
		// The colleagues list is the ListView inside the dialog the row opens.
		return latestAlert().findViewById(android.R.id.list);
	}

	/** What the Colleagues tab lists. */
	private static List<String> colleagues(MainActivity main) {
		android.support.design.widget.TabLayout tabs = main.findViewById(R.id.sliding_tabs);
		// Tab 0 lists colleagues; a short idle lets the tab switch before its rows are read.
		tabs.getChildAt(0).performClick();
		Device.idle(50);
		return testutil.MainScreenSupport.directoryTexts(main);
	}

	private static void toggle(ListView list, String title, boolean on) {
		ToggleButton toggle = rowView(list, title).findViewById(R.id.settings_element_toggle_value);
		// setChecked only runs the toggle's listener when the state actually changes, so toggling
		// to the state already shown does nothing.
		toggle.setChecked(on);
	}

	// ----- outgoing call method -----

	@Test
	public void chosenCallMethodIsStoredShownAndUsed() {
		MainActivity main = Ui.signIn("alice", "alice-pass");
		ListView settings = openSettings(main);
		tapRow(settings, main.getString(R.string.settings_outgoing_calls_action));
		AlertDialog choice = latestAlert();
		// alice gets five call methods.
		assertEquals(List.of(main.getString(R.string.call_ask), main.getString(R.string.call_direct), main.getString(R.string.call_softphone),
				main.getString(R.string.call_dialback), main.getString(R.string.call_mexa)), items(choice));
		tapItem(choice, main.getString(R.string.call_direct));
		// Direct is stored as the call method preference and shown on the row.
		assertEquals(Utils.CALL_METHOD_DIRECT, prefs().getString(Utils.PREFERENCE_KEY_CALL_SETTINGS, null));
		assertTrue(Ui.texts(rowView(settings, main.getString(R.string.settings_outgoing_calls_action))).contains(main.getString(R.string.call_direct)));
		// The next call goes out at once, without asking.
		tapCall(main, "Support");
		// The call intent's data is a tel URI, and its scheme-specific part is the queue's number.
		assertEquals("+4681234560", started(Intent.ACTION_CALL).getData().getSchemeSpecificPart());
	}

	@Test
	public void withoutSoftphoneOrSwitchboardOnlyDirectCallsAreOffered() {
		MainActivity main = Ui.signIn("carol", "carol-pass");
		tapRow(openSettings(main), main.getString(R.string.settings_outgoing_calls_action));
		// carol is offered direct calls and nothing else.
		assertEquals(List.of(main.getString(R.string.call_direct)), items(latestAlert()));
	}

	// ----- share my position -----

	@Test
	public void sharedPositionReachesTheSwitchboard() {
		MainActivity main = Ui.signIn("alice", "alice-pass");
		toggle(openSettings(main), main.getString(R.string.settings_positioning_summary), true);
		assertTrue(prefs().getBoolean(Utils.PREFERENCE_KEY_POSITIONING, false));
		LocationManager locations = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
		moveTo(locations, 57.7089, 11.9746);
		// The wait compares latitude exactly, which works because the value set in moveTo is sent
		// unchanged.
		Device.waitFor(() -> stored("extension-1").getPosition().getLatitude() == 57.7089);
		PositionDTO position = stored("extension-1").getPosition();
		assertEquals(11.9746, position.getLongitude(), 1e-9);
		// The accuracy is the 40 set by moveTo.
		assertEquals(40, position.getAccuracy(), 1e-9);
		// Once sharing is turned off, moving on is not reported.
		toggle(openSettings(main), main.getString(R.string.settings_positioning_summary), false);
		moveTo(locations, 55.6050, 13.0038);
		// After sharing is off, one second passes and the stored latitude must still be the first
		// fix.
		Device.idle(1000);
		assertEquals(57.7089, stored("extension-1").getPosition().getLatitude(), 1e-9);
	}

	/** The phone's location providers report a new fix. */
	private static void moveTo(LocationManager locations, double latitude, double longitude) {
		// A fix is simulated on every provider, so the app sees it whichever provider it listens
		// to.
		for (String provider : locations.getAllProviders()) {
			Location here = new Location(provider);
			here.setLatitude(latitude);
			here.setLongitude(longitude);
			here.setAccuracy(40);
			here.setTime(System.currentTimeMillis());
			shadowOf(locations).simulateLocation(here);
		}
	}

	// ----- the colleagues list -----

	@Test
	public void ungroupedColleaguesFollowTheChosenSortOrder() {
		MainActivity main = Ui.signIn("alice", "alice-pass");
		toggle(colleaguesSettings(main), main.getString(R.string.settings_group_colleagues_summary), false);
		latestAlert().dismiss();
		assertFalse(prefs().getBoolean(Utils.PREFERENCE_KEY_GROUP_COLLEAGUES, true));
		// Without grouping, colleagues sit in one generic group and the "Sales" group is gone;
		// both must hold before moving on.
		Device.waitFor(() -> colleagues(main).contains(main.getString(R.string.extensions_group_colleagues)) && !colleagues(main).contains("Sales"));
		// Renaming Carol on the server to a last name starting with A makes last-name order differ
		// from first-name order.
		stored("extension-3").getContact().setLastName("Aronsson");
		tapRow(openSettings(main), main.getString(R.string.settings_sort_order));
		tapItem(latestAlert(), main.getString(R.string.sort_lastname));
		assertEquals("lastname", prefs().getString(Utils.PREFERENCE_KEY_SORT_ORDER, null));
		// Waiting for the new name shows the list was fetched again before the order is checked.
		Device.waitFor(() -> colleagues(main).contains("Carol Aronsson"));
		List<String> rows = colleagues(main);
		assertTrue(rows.toString(), rows.indexOf("Carol Aronsson") < rows.indexOf("Bob Berg"));
	}

	@Test
	public void hiddenGroupsAndExternalContactsAreLeftOutOfTheList() {
		MainActivity main = Ui.signIn("alice", "alice-pass");
		ListView list = colleaguesSettings(main);
		AlertDialog colleagues = latestAlert();
		rowView(list, main.getString(R.string.settings_select_groups_to_hide)).findViewById(R.id.settings_element_button).performClick();
		AlertDialog groups = latestAlert();
		tapItem(groups, "Support");
		press(groups, AlertDialog.BUTTON_POSITIVE);
		colleagues.dismiss();
		// Hidden groups are stored as each group's name in asterisks followed by a space, so
		// hiding Support gives "*Support* ".
		assertEquals("*Support* ", prefs().getString(Utils.PREFERENCE_KEY_HIDDEN_GROUPS, null));
		// The list is fetched again, external contacts included.
		Device.waitFor(() -> !colleagues(main).contains("Bob Berg") && colleagues(main).contains("Erik Ek"));
		assertTrue(colleagues(main).contains("Carol Carlsson"));
		toggle(colleaguesSettings(main), main.getString(R.string.settings_show_external_contacts), false);
		latestAlert().dismiss();
		assertFalse(prefs().getBoolean(Utils.PREFERENCE_KEY_SHOW_EXTERNAL_CONTACTS, true));
		Device.waitFor(() -> !colleagues(main).contains("Erik Ek"));
		// Carol stays listed after each change, so only the hidden group and the external contacts
		// are removed.
		assertTrue(colleagues(main).contains("Carol Carlsson"));
	}

	// ----- sync switchboard contacts into the phone book -----

	@Test
	public void choosingContactsToSyncRequestsASyncOfTheAccount() {
		MainActivity main = Ui.signIn("alice", "alice-pass");
		ListView list = colleaguesSettings(main);
		rowView(list, main.getString(R.string.settings_sync_to_contact_book)).performClick();
		// Signing in turned on the sync of all three kinds; shared contacts are left out now.
		AlertDialog types = latestAlert();
		// Signing in turned on all three contact kinds, so tapping shared contacts clears that
		// kind.
		tapItem(types, main.getString(R.string.contact_src_shared));
		press(types, AlertDialog.BUTTON_POSITIVE);
		Account account = new Account("alice", AuthenticationService.ACCOUNT_TYPE);
		// The status is null until a sync has been requested, hence the null check before
		// syncRequests.
		Device.waitFor(() -> ShadowContentResolver.getStatus(account, ContactsContract.AUTHORITY) != null
				&& ShadowContentResolver.getStatus(account, ContactsContract.AUTHORITY).syncRequests > 0);
		assertTrue(ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY));
		// The two kinds left are stored in the same asterisk form as hidden groups, in the
		// multi-process preferences.
		assertEquals("*Bound* *Personal* ", multiProcessPrefs().getString(Utils.PREFERENCE_KEY_SYNC_EXTERNAL_CONTACT_TYPES, null));
		assertTrue(Ui.texts(rowView(list, main.getString(R.string.settings_sync_to_contact_book))).contains(main.getString(R.string.some)));
	}

	// ----- caller lookup retention, notification sound -----

	@Test
	public void callerLookupRetentionIsStoredAndShown() {
		MainActivity main = Ui.signIn("alice", "alice-pass");
		ListView list = colleaguesSettings(main);
		tapRow(list, main.getString(R.string.settings_dialog_par_options_title));
		tapItem(latestAlert(), main.getString(R.string.settings_dialog_par_options_week));
		// One week is stored in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604800000.
		assertEquals(604800000L, multiProcessPrefs().getLong(Utils.PREFERENCE_KEY_PAR_SETTINGS, 0));
		assertTrue(Ui.texts(rowView(list, main.getString(R.string.settings_dialog_par_options_title))).contains(main.getString(R.string.one_week)));
	}

	@Test
	public void notificationSoundCanBeTurnedOff() {
		MainActivity main = Ui.signIn("alice", "alice-pass");
		ListView settings = openSettings(main);
		toggle(settings, main.getString(R.string.settings_notification_alert), false);
		// The notification sound setting is kept in the multi-process preferences.
		assertFalse(multiProcessPrefs().getBoolean(Utils.PREFERENCE_KEY_NOTIFICATION_ALERT, true));
		assertFalse(((ToggleButton) rowView(settings, main.getString(R.string.settings_notification_alert)).findViewById(R.id.settings_element_toggle_value)).isChecked());
	}

	// ----- mobile data, caller ID, about -----

	@Test
	public void mobileDataOpensMyOwnCardOnItsTab() {
		MainActivity main = Ui.signIn("alice", "alice-pass");
		tapRow(openSettings(main), main.getString(R.string.mobile_data));
		// An empty argument picks up the last started intent.
		Intent info = started("");
		assertEquals(InfoActivity.class.getName(), info.getComponent().getClassName());
		// The card opens on tab 4 and is marked as the signed-in user's own.
		assertEquals(4, info.getIntExtra("TAB", -1));
		assertTrue(info.getBooleanExtra("IS_LOGGED_IN_USER", false));
		assertEquals("extension-1", ((ExtensionDTO) info.getSerializableExtra("DATA")).getKey().toString());
	}

	@Test
	public void withoutSimCardsTheMobileDataRowIsHiddenAndDisabled() {
		MainActivity main = Ui.signIn("bob", "bob-pass");
		ListView settings = openSettings(main);
		// Every row is rendered and the mobile data row is found by its title; bob has no SIM
		// cards, so that row must be hidden and its adapter row disabled.
		for (int row = 0; row < settings.getAdapter().getCount(); row++) {
			TextView title = settings.getAdapter().getView(row, null, settings).findViewById(R.id.settings_element_regular_title);
			if (title != null && main.getString(R.string.mobile_data).contentEquals(title.getText())) {
				assertEquals(View.GONE, title.getVisibility());
				assertFalse(settings.getAdapter().isEnabled(row));
				return;
			}
		}
		// Reaching this line means no row carried the mobile data title.
		throw new AssertionError("no mobile data row");
	}

	@Test
	public void callerIdRowOpensTheProfileEditorForCallerId() {
		MainActivity main = Ui.signIn("alice", "alice-pass");
		tapRow(openSettings(main), main.getString(R.string.profile_setting_callerid));
		Intent edit = started("");
		assertEquals(ProfileEditActivity.class.getName(), edit.getComponent().getClassName());
		// The profile editor is opened for the caller ID setting of alice's own extension.
		assertEquals("CALLER_ID", edit.getStringExtra("SETTING_TYPE"));
		assertEquals("extension-1", ((ExtensionDTO) edit.getSerializableExtra("EXTENSION")).getKey().toString());
	}

	@Test
	public void aboutShowsTheAppNameAndVersion() {
		MainActivity main = Ui.signIn("alice", "alice-pass");
		tapRow(openSettings(main), main.getString(R.string.about));
		Activity about = Device.until(AboutActivity.class);
		List<String> texts = Ui.texts(about.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.contains(main.getString(R.string.app_name)));
		// The about screen must show both the app name and the text "224".
		assertTrue(texts.toString(), texts.contains("224"));
	}
}
