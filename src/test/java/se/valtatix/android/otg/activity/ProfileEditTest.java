/*
 * Robolectric tests for editing a profile's settings. One test goes from the main screen's last
 * tab to the caller-ID setting, opens the profile screen, taps the Meeting group's row, and
 * changes the fixed and mobile caller ID, checking the stub server's Meeting profile after each
 * choice. The other starts the profile selection screen directly and lowers Lunch's priority
 * through a spinner dialog. QueueSupport.open returns the screen a tap started, and
 * QueueSupport.opened holds the intent that started it.
 */
package se.valtatix.android.otg.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testutil.QueueSupport.open;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.ContactsContract;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import se.valtatix.android.otg.R;
import se.valtatix.android.otg.data.profile.ProfileSetting;
import se.valtatix.android.otg.data.profile.ProfileTwoValuedSetting;
import se.valtatix.api.internal.dto.ProfileCallerIdDTO;
import se.valtatix.api.internal.dto.ProfileDTO;
import stubs.host.Device;
import stubs.host.HostContactsProvider;
import stubs.server.PbxServer;
import testutil.QueueSupport;
import testutil.Ui;

@RunWith(RobolectricTestRunner.class)
public class ProfileEditTest {

	/** The device's phone book, which the main screen's lists look numbers up in. */
	@Before
	public void phoneBook() {
		// Runs before each test and registers the stub contacts provider under the contacts
		// authority, so phone book lookups from the lists are answered by it.
		Robolectric.setupContentProvider(HostContactsProvider.class, ContactsContract.AUTHORITY);
	}

	static ProfileEditActivity openCallerId() {
		MainActivity main = Ui.signIn("alice", "alice-pass");
		TabLayout tabs = main.findViewById(R.id.sliding_tabs);
		((View) tabs.getTabAt(tabs.getTabCount() - 1).getCustomView().getParent()).performClick();
		// Gives the tab's content time to load and lay out before the search for the settings
		// list.
		Device.idle(500);
		ListView settings = findList(main.getWindow().getDecorView(), main.getString(R.string.profile_setting_callerid));
		// Every row whose texts include the caller-ID title is clicked, each with a null view and
		// row id 0.
		for (int i = 0; i < settings.getAdapter().getCount(); i++)
			if (Ui.texts(settings.getAdapter().getView(i, null, settings)).contains(main.getString(R.string.profile_setting_callerid)))
				settings.performItemClick(null, i, 0);
		return open(main, ProfileEditActivity.class);
	}

	/**
	 * Depth-first search that checks a list's own rows before its children, building each row
	 * afresh with getView; it returns the first list with a row containing the text, or null.
	 */
	static ListView findList(View v, String text) {
		if (v instanceof ListView && ((ListView) v).getAdapter() != null) {
			ListView l = (ListView) v;
			for (int i = 0; i < l.getAdapter().getCount(); i++)
				if (Ui.texts(l.getAdapter().getView(i, null, l)).contains(text))
					return l;
		}
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				ListView l = findList(((android.view.ViewGroup) v).getChildAt(i), text);
				if (l != null)
					return l;
			}
		return null;
	}

	static ProfileDTO meeting() {
		// Meeting is read from the store on every call, so a wait sees each change the server
		// saves: it is the third profile of the store's first extension.
		return PbxServer.start().store().data().extensions.get(0).getProfiles().get(2);
	}

	/** The profile screen's list as laid out, once it shows a row with the text; its empty view is gone then. */
	static ListView shown(ProfileEditActivity edit, String text) {
		ListView list = edit.findViewById(R.id.view_profile_list);
		Device.waitFor(() -> list.isShown() && Ui.texts(list).contains(text));
		assertEquals(View.GONE, edit.findViewById(R.id.emptyElement).getVisibility());
		return list;
	}

	/** Taps the option of a radio row laid out on the screen. */
	static void choose(ProfileEditActivity edit, int row, String option) {
		// The row index counts laid-out children, not adapter positions, so the row must be on
		// screen. Only a RadioButton whose text matches exactly is clicked; otherwise the test
		// fails.
		for (View t : shown(edit, option).getChildAt(row).getTouchables())
			if (t instanceof RadioButton && ((RadioButton) t).getText().toString().equals(option)) {
				t.performClick();
				return;
			}
		throw new AssertionError("No " + option);
	}

	@Test
	public void setCallerIdOfProfile() {
		ProfileEditActivity edit = openCallerId();
		assertEquals("Meeting", meeting().getDescription());
		// The group rows are laid out: each profile group's title, then its caller-ID row. Meeting's is scrolled to and tapped.
		ListView rows = shown(edit, "Fixed telephone");
		int meeting = 0;
		// Walks adapter positions until the two-valued setting row whose profile is Meeting.
		while (!(rows.getItemAtPosition(meeting) instanceof ProfileTwoValuedSetting && "Meeting".equals(((ProfileSetting) rows.getItemAtPosition(meeting)).getProfile().getDescription())))
			meeting++;
		int row = meeting;
		rows.setSelection(row);
		Device.waitFor(() -> rows.getFirstVisiblePosition() <= row && row <= rows.getLastVisiblePosition());
		// The child index is the adapter position minus the first visible one: for example, row 7
		// with row 5 at the top is child 2.
		rows.performItemClick(rows.getChildAt(row - rows.getFirstVisiblePosition()), row, 0);
		ProfileEditActivity sub = open(edit, ProfileEditActivity.class);
		// The sub screen gets the profile as a serializable extra under "PROFILE"; Meeting's key
		// is profile-13.
		assertEquals("profile-13", ((ProfileDTO) QueueSupport.opened.getSerializableExtra("PROFILE")).getKey().toString());

		// Row 0 sets the fixed caller ID and row 1 the mobile one.
		choose(sub, 0, "Fixed number (+4681234501)");
		Device.waitFor(() -> meeting().getCallerId().getFixedCallerIdType() == ProfileCallerIdDTO.CallerIdType.FIXED_EXTENSION);
		choose(sub, 1, "Mobile number (+46701234501)");
		Device.waitFor(() -> meeting().getCallerId().getMexCallerIdType() == ProfileCallerIdDTO.CallerIdType.MOBILE_EXTENSION);
		choose(sub, 1, "Main number");
		AlertDialog numbers = ShadowAlertDialog.getLatestAlertDialog();
		// Choosing Main number opens a list of numbers; the one at position 1 is expected to be
		// +4681234560.
		numbers.getListView().performItemClick(null, 1, 1);
		Device.waitFor(() -> meeting().getCallerId().getMexCallerIdType() == ProfileCallerIdDTO.CallerIdType.MAIN_ANUMBER);
		assertEquals("+4681234560", meeting().getCallerId().getMexMainNumber().getPhoneNumber().getE164());
		// Only the caller ID changed.
		assertEquals("Meeting", meeting().getDescription());
		assertEquals(ProfileCallerIdDTO.CallerIdType.FIXED_EXTENSION, meeting().getCallerId().getFixedCallerIdType());
		// The mobile row now shows the chosen number in brackets.
		shown(sub, "Main number (+4681234560)");
	}

	/** The settings code opens this screen from a "Profiles" row it never adds; started here the same way. */
	@Test
	public void profileSelectionListsOwnProfiles() {
		MainActivity main = Ui.signIn("alice", "alice-pass");
		Intent intent = new Intent(main, ProfileSelectionActivity.class);
		// The profile screen gets the signed-in extension from the data service's cache under
		// "EXTENSION".
		intent.putExtra("EXTENSION", main.getDataService().getCache().getLoggedInExtension());
		ProfileSelectionActivity profiles = (ProfileSelectionActivity) Device.start(intent);
		Device.idle(1000);
		assertTrue(Ui.listTexts(profiles).containsAll(Arrays.asList("Available", "Lunch", "Meeting")));

		// Lunch's priority set to low in its dialog is saved as low.
		ListView choices = profiles.findViewById(R.id.view_profile_list);
		int lunch = 0;
		while (!"Lunch".equals(((ProfileDTO) choices.getAdapter().getItem(lunch)).getDescription()))
			lunch++;
		choices.performItemClick(null, lunch, 0);
		ProfileEditActivity edit = open(profiles, ProfileEditActivity.class);
		ListView rows = shown(edit, main.getString(R.string.profile_setting_priority));
		int priority = 0;
		// The priority row is found by its setting type rather than by a fixed position.
		while (((ProfileSetting) rows.getAdapter().getItem(priority)).getSettingType() != ProfileSetting.ProfileSettingType.PRIORITY)
			priority++;
		rows.performItemClick(null, priority, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		android.widget.Spinner spinner = Ui.find(dialog.getWindow().getDecorView(), android.widget.Spinner.class);
		int low = 0;
		// Finds where the low label sits in the spinner's adapter instead of assuming its index.
		while (!main.getString(R.string.profile_setting_priority_low).equals(spinner.getAdapter().getItem(low)))
			low++;
		spinner.setSelection(low);
		dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		// Low is expected to be saved as priority 75 on Lunch, the second profile of the first
		// extension. Calling equals on 75 avoids unboxing a priority that is still null.
		Device.waitFor(() -> Integer.valueOf(75).equals(PbxServer.start().store().data().extensions.get(0).getProfiles().get(1).getPriority()));
	}
}
