/*
 * Covers the main screen's directory and the features around it for alice on the stub PBX server.
 * These are group order and live presence, pull-to-refresh, choosing a presence profile, search
 * from colleagues to the phone book to a typed number, rows opening their screens, the own-details
 * shortcut and a chat push. Tests act through views, MainScreenSupport and Ui, and change the
 * server through PbxStore. They observe the effects in the store, in the views, or in the intents
 * the app starts. The profile tests show how the helpers combine: openProfiles shows the dialog,
 * profileRow expands a profile and returns its buttons, and waitForActiveProfile reads the
 * server's result.
 */
package se.valtatix.android.otg.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import android.provider.ContactsContract;
import android.text.InputType;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import se.valtatix.android.otg.R;
import se.valtatix.android.otg.activity.queue.QueueInfoActivity;
import se.valtatix.android.otg.data.InfoElement;
import se.valtatix.android.otg.dialog.CallDialog;
import se.valtatix.android.otg.dialog.ProfileSelectionDialog;
import se.valtatix.android.otg.utils.Utils;
import se.valtatix.api.internal.dto.ChatSessionDTO;
import se.valtatix.api.internal.dto.ConferenceDTO;
import se.valtatix.api.internal.dto.ContactDTO;
import se.valtatix.api.internal.dto.ExtensionDTO;
import se.valtatix.api.internal.dto.ProfileDTO;
import se.valtatix.api.internal.dto.QueueDTO;
import se.valtatix.api.internal.dto.ReferDTO;
import se.valtatix.api.internal.dto.VoicemailDTO;
import se.valtatix.api.internal.entity.ContactEntityKey;
import se.valtatix.api.internal.entity.ExtensionEntityKey;
import stubs.host.Device;
import stubs.server.PbxServer;
import stubs.server.PbxStore;
import testutil.MainScreenSupport;
import testutil.Ui;

/** The main screen's directory: groups and presence, search, opening its entries, own details, a chat from a push. */
@RunWith(RobolectricTestRunner.class)
public class MainDirectoryTest {

	private static Intent nextStarted() {
		// A one-element array carries the intent out of the lambda, because a lambda can only
		// capture effectively final locals; each call takes one started intent from the
		// application shadow.
		Intent[] next = new Intent[1];
		Device.waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return next[0];
	}

	private static void assertOpens(Class<? extends Activity> type, Class<?> data, Intent intent) {
		// The intent must target the given activity class and carry a DATA extra of the given
		// type, and the failure message shows that extra.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		assertTrue(String.valueOf(intent.getSerializableExtra("DATA")), data.isInstance(intent.getSerializableExtra("DATA")));
	}

	private static String texts(List<String> texts) {
		return String.join("|", texts);
	}

	@Test
	public void directoryShowsGroupsWithLivePresenceAndPullToRefreshReloadsIt() {
		MainActivity main = Ui.signIn("alice", "alice-pass");
		Device.waitFor(() -> MainScreenSupport.directoryTexts(main).contains("Erik Ek"));
		ExpandableListView list = MainScreenSupport.directory(main);
		List<String> groups = new ArrayList<>();
		// A header view is built for each group, and its texts are collected in group order.
		for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++)
			groups.addAll(Ui.texts(list.getExpandableListAdapter().getGroupView(g, true, null, list)));
		// The PBX numbers, my own department first, shared voicemail, other departments, external contacts.
		assertEquals(List.of("Switchboard", "Sales", "Shared voicemail", "Support", "External contacts"), groups);
		String shown = texts(MainScreenSupport.directoryTexts(main));
		// Texts are joined with "|", so these checks match neighbouring texts, such as a name
		// followed by its presence line.
		assertTrue(shown, shown.contains("Carol Carlsson|Lunch until"));
		assertTrue(shown, shown.contains("Erik Ek|Shared|Anna Lind|Personal"));
		assertTrue(shown, shown.contains("Sales voicemail|1 new messages"));

		// Carol comes back from lunch: the refresher shows it without any tap.
		PbxStore store = PbxServer.start().store();
		ExtensionDTO carol = store.extension(ExtensionEntityKey.fromString("extension-3"));
		// Activating Carol's first profile on the server must reach the list without any user
		// action.
		store.setPresence(carol, PbxStore.activate(carol.getProfiles(), carol.getProfiles().get(0)));
		Device.waitFor(() -> texts(MainScreenSupport.directoryTexts(main)).contains("Carol Carlsson|Available"));

		// A new shared contact shows after the user pulls the list down.
		ContactDTO nils = store.copy(store.data().contacts.get(0));
		nils.setKey(ContactEntityKey.fromString("contact-99"));
		nils.setFirstName("Nils");
		nils.setLastName("Nord");
		store.data().contacts.add(nils);
		MainScreenSupport.pullDown(main.findViewById(R.id.swipe_container));
		Device.waitFor(() -> MainScreenSupport.directoryTexts(main).contains("Nils Nord"));
		assertTrue(texts(MainScreenSupport.directoryTexts(main)).contains("Sales voicemail|1 new messages"));
	}

	@Test
	public void profileChosenNowWithANoteIsSetOnTheServerAndShownInTheStatusBar() {
		MainActivity main = Ui.signIn("alice", "alice-pass");
		ProfileSelectionDialog dialog = openProfiles(main);
		((EditText) dialog.getView().findViewById(R.id.editText1)).setText("Back at three");
		// The note is typed before Meeting's activate-for-now button is pressed, so it is sent
		// with the profile, and active-until stays null.
		profileRow(dialog, "Meeting").findViewById(R.id.fragment_presence_dialog_activate_for_now_button).performClick();

		ProfileDTO active = waitForActiveProfile("profile-13");
		assertEquals("Back at three", active.getOperatorNote());
		assertEquals(null, active.getActiveUntil());
		TextView title = main.findViewById(R.id.top_text);
		TextView note = main.findViewById(R.id.bottom_text);
		// Both the status bar title and the note must update after the server call.
		Device.waitFor(() -> title.getText().toString().equals("Meeting") && note.getText().toString().equals("Back at three"));
	}

	@Test
	public void profileChosenUntilATimeIsSetOnTheServerUntilThen() {
		MainActivity main = Ui.signIn("alice", "alice-pass");
		ProfileSelectionDialog dialog = openProfiles(main);
		profileRow(dialog, "Lunch").findViewById(R.id.fragment_presence_dialog_activate_until_button).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		// 23:59 is chosen in the picker; the server's active-until must carry that hour and
		// minute, and the title must start with "Lunch" plus the until string.
		TimePicker time = picker.findViewById(R.id.timepicker);
		time.setCurrentHour(23);
		time.setCurrentMinute(59);
		picker.findViewById(R.id.button_ok).performClick();

		ProfileDTO active = waitForActiveProfile("profile-12");
		Calendar until = Calendar.getInstance();
		until.setTime(active.getActiveUntil());
		assertEquals(23, until.get(Calendar.HOUR_OF_DAY));
		assertEquals(59, until.get(Calendar.MINUTE));
		TextView title = main.findViewById(R.id.top_text);
		Device.waitFor(() -> title.getText().toString().startsWith("Lunch " + main.getString(R.string.until)));
	}

	@Test
	public void profileTheServerNoLongerHasShowsAFailure() {
		MainActivity main = Ui.signIn("alice", "alice-pass");
		ProfileSelectionDialog dialog = openProfiles(main);
		// profile-13 is removed on the server after the dialog loaded, so activating Meeting
		// fails: the failure toast shows, and profile-11 stays active.
		PbxServer.start().store().extension(ExtensionEntityKey.fromString("extension-1")).getProfiles().removeIf(p -> p.getKey().toString().equals("profile-13"));
		profileRow(dialog, "Meeting").findViewById(R.id.fragment_presence_dialog_activate_for_now_button).performClick();
		Device.waitFor(() -> main.getString(R.string.failed_to_set_profile).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("profile-11", PbxServer.start().store().extension(ExtensionEntityKey.fromString("extension-1")).getActiveProfile().getKey().toString());
	}

	/** Taps the status bar title and returns the profile dialog once it shows. */
	private static ProfileSelectionDialog openProfiles(MainActivity main) {
		// The title is tapped only once it is enabled; the dialog fragment, found by the tag
		// ProfileSettingsDialog, is returned only once its view exists, because callers read views
		// from it.
		Device.waitFor(() -> main.findViewById(R.id.top_text).isEnabled());
		main.findViewById(R.id.top_text).performClick();
		Fragment[] dialog = new Fragment[1];
		Device.waitFor(() -> (dialog[0] = main.getFragmentManager().findFragmentByTag("ProfileSettingsDialog")) != null && dialog[0].getView() != null);
		return (ProfileSelectionDialog) dialog[0];
	}

	/** Expands the profile of the dialog with the given name and returns its row of choices. */
	private static View profileRow(ProfileSelectionDialog dialog, String name) {
		ExpandableListView list = dialog.getView().findViewById(R.id.profile_list);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// Group views are matched by their texts; the matching group is expanded, and its first
		// child view, the row of activate buttons, is built and returned.
		for (int g = 0; g < adapter.getGroupCount(); g++)
			if (Ui.texts(adapter.getGroupView(g, false, null, list)).contains(name)) {
				list.expandGroup(g);
				return adapter.getChildView(g, 0, true, null, list);
			}
		throw new AssertionError("No profile " + name);
	}

	private static ProfileDTO waitForActiveProfile(String key) {
		ExtensionDTO alice = PbxServer.start().store().extension(ExtensionEntityKey.fromString("extension-1"));
		// Waits until extension-1's active profile on the server has the given key, then returns
		// that profile.
		Device.waitFor(() -> alice.getActiveProfile().getKey().toString().equals(key));
		return alice.getActiveProfile();
	}

	@Test
	public void searchFiltersColleaguesThenOffersTheTypedNumber() {
		MainActivity main = Ui.signIn("alice", "alice-pass");
		EditText search = main.findViewById(R.id.search_header).findViewById(android.R.id.text1);
		// The dialpad icon of the empty box switches to the phone keyboard.
		main.findViewById(R.id.search_header).findViewById(R.id.right_button).performClick();
		assertEquals(InputType.TYPE_CLASS_PHONE, search.getInputType());

		// "berg" filters by name, while the national form 0701234503 matches Carol's number.
		search.setText("berg");
		Device.waitFor(() -> !MainScreenSupport.directoryTexts(main).contains("Carol Carlsson"));
		assertTrue(MainScreenSupport.directoryTexts(main).contains("Bob Berg"));
		// A colleague's national number, as typed.
		search.setText("0701234503");
		Device.waitFor(() -> MainScreenSupport.directoryTexts(main).contains("Carol Carlsson"));
		assertFalse(MainScreenSupport.directoryTexts(main).contains("Bob Berg"));

		// Nothing in the directory has this number: the phone's own phone book is searched.
		ContentValues person = new ContentValues();
		// A raw contact with a name row and a phone row is inserted into the contacts provider, so
		// the partial number 0709998 finds Mia under the phone book title, which heads the list.
		long raw = ContentUris.parseId(main.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, person));
		person.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
		person.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
		person.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, "Mia Moberg");
		main.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, person);
		person.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
		person.put(ContactsContract.CommonDataKinds.Phone.NUMBER, "0709998877");
		main.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, person);
		search.setText("0709998");
		Device.waitFor(() -> MainScreenSupport.directoryTexts(main).contains("Mia Moberg"));
		assertEquals(main.getString(R.string.title_phone_book), MainScreenSupport.directoryTexts(main).get(0));

		// Nor in the phone book: the typed number itself is offered and can be called.
		search.setText("0701112233");
		// An unknown number still shows the phone book section; calling the typed number opens the
		// call dialog, found by the call string tag, with that number as EXTRA_DATA.
		Device.waitFor(() -> MainScreenSupport.directoryTexts(main).contains(main.getString(R.string.title_phone_book)));
		assertFalse(MainScreenSupport.directoryTexts(main).contains("Bob Berg"));
		MainScreenSupport.tapCall(main, "0701112233");
		Fragment[] dialog = new Fragment[1];
		Device.waitFor(() -> (dialog[0] = main.getFragmentManager().findFragmentByTag(main.getString(R.string.call))) != null);
		assertEquals("0701112233", dialog[0].getArguments().getString(CallDialog.EXTRA_DATA));

		// A tab opened later shows the search, and its list follows it: only Carol's voice message.
		search.setText("1234503");
		ListView voiceMessages = MainScreenSupport.openTab(main, 2);
		Device.waitFor(() -> MainScreenSupport.rows(voiceMessages).size() == 1);
	}

	@Test
	public void rowsOpenTheirScreensAndANumberChosenThereIsCalled() {
		MainActivity main = Ui.signIn("alice", "alice-pass");
		// Each tapped row must start its screen with the matching DTO in DATA: a refer, a
		// voicemail, a conference, an extension opened on tab 0, and a queue.
		MainScreenSupport.tapRow(main, "Main menu");
		assertOpens(InfoActivity.class, ReferDTO.class, nextStarted());
		MainScreenSupport.tapRow(main, "Sales voicemail");
		assertOpens(InfoActivity.class, VoicemailDTO.class, nextStarted());
		MainScreenSupport.tapRow(main, "Weekly meeting");
		assertOpens(ConferenceActivity.class, ConferenceDTO.class, nextStarted());
		MainScreenSupport.tapRow(main, "Bob Berg");
		Intent info = nextStarted();
		assertOpens(InfoActivity.class, ExtensionDTO.class, info);
		assertEquals(0, info.getIntExtra("TAB", -1));
		MainScreenSupport.tapRow(main, "Support");
		Intent queue = nextStarted();
		assertOpens(QueueInfoActivity.class, QueueDTO.class, queue);

		// The queue screen hands back a number the user tapped: the app calls it.
		InfoElement number = new InfoElement("Fixed", "+4681234560", InfoElement.Type.TELEPHONE);
		number.setNumber(Utils.createNumberDTO("+4681234560", null));
		shadowOf(main).receiveResult(queue, Activity.RESULT_OK, new Intent().putExtra("DATA", number));
		Fragment[] dialog = new Fragment[1];
		Device.waitFor(() -> (dialog[0] = main.getFragmentManager().findFragmentByTag(main.getString(R.string.call))) != null);
		assertEquals("+4681234560", dialog[0].getArguments().getString(CallDialog.EXTRA_DATA));
	}

	@Test
	public void actionBarAvatarOpensOwnDetails() {
		MainActivity main = Ui.signIn("alice", "alice-pass");
		// The action bar image must open InfoActivity for extension-1, flagged as the logged-in
		// user, with HAS_CHAT false; the default of true makes a missing extra fail the check.
		main.findViewById(R.id.actionbar_image).performClick();
		Intent info = nextStarted();
		assertOpens(InfoActivity.class, ExtensionDTO.class, info);
		assertEquals("extension-1", ((ExtensionDTO) info.getSerializableExtra("DATA")).getKey().toString());
		assertTrue(info.getBooleanExtra(InfoActivity.IS_LOGGED_IN_USER, false));
		assertFalse(info.getBooleanExtra("HAS_CHAT", true));
	}

	@Test
	public void chatPushOpensItsSession() {
		MainActivity main = Ui.signIn("alice", "alice-pass");
		// A push-shaped intent of type chat_newmessage with entity key chatsession-1, sent to
		// MainActivity, must start the chat log for that session.
		Intent push = new Intent(main, MainActivity.class).putExtra("MessageType", "chat_newmessage").putExtra("EntityKey", "chatsession-1");
		Device.start(push);
		Intent chat = nextStarted();
		assertOpens(ChatMessageLogActivity.class, ChatSessionDTO.class, chat);
		assertEquals("chatsession-1", ((ChatSessionDTO) chat.getSerializableExtra("DATA")).getKey().toString());
	}
}
