/*
 * Robolectric tests open the card screen from the main screen's directory, its call log or its
 * action-bar picture. They check what the card's tabs show, what its actions change in the stub
 * server's store, and which intents they start. The static helpers walk the live view tree. find
 * does a depth-first search over visible views, and tab selects a pager page by its title and
 * returns a page view. rows, tapRow and mobileView read or tap rows built fresh from each list's
 * adapter. Most checks poll with Device.waitFor because the card loads and updates after each
 * action, and card waits for the activity and then idles so its first load can settle.
 */
package se.valtatix.android.otg.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import se.valtatix.android.otg.R;
import se.valtatix.android.otg.data.Listable;
import se.valtatix.android.otg.dialog.CallDialog;
import se.valtatix.api.internal.dto.ChatMessageDTO;
import se.valtatix.api.internal.dto.ChatSessionDTO;
import se.valtatix.api.internal.dto.ContactDTO;
import se.valtatix.api.internal.dto.ExtensionDTO;
import se.valtatix.api.internal.dto.LoggedCallDTO;
import se.valtatix.api.internal.dto.PositionDTO;
import se.valtatix.api.internal.dto.ReferDTO;
import se.valtatix.api.internal.dto.VoiceMessageDTO;
import se.valtatix.api.internal.dto.VoicemailDTO;
import se.valtatix.api.internal.entity.ExtensionEntityKey;
import se.valtatix.api.internal.entity.LoggedCallEntityKey;
import stubs.server.PbxServer;
import stubs.server.PbxStore;
import testutil.ConferencePushSupport;
import testutil.MainScreenSupport;
import testutil.Ui;
import stubs.host.Device;

/** The card of a colleague, contact, IVR, shared voicemail box, call-log entry and of the user (InfoActivity). */
@RunWith(RobolectricTestRunner.class)
public class InfoTest {

	/**
	 * Every media source reports a 3000 ms duration, so the voice-message player has something to
	 * play. play() relies on this when it waits for the player to report that it is playing.
	 */
	@Before
	public void playerGivesEverySoundThreeSeconds() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
	}

	static PbxStore store() {
		return PbxServer.start().store();
	}

	/**
	 * Returns true when data is one of the four keyed DTO types and its key's string equals key.
	 * Any other type yields a null key and so false.
	 */
	static boolean key(Object data, String key) {
		Object k = data instanceof ExtensionDTO ? ((ExtensionDTO) data).getKey() : data instanceof ContactDTO ? ((ContactDTO) data).getKey()
				: data instanceof ReferDTO ? ((ReferDTO) data).getKey() : data instanceof VoicemailDTO ? ((VoicemailDTO) data).getKey() : null;
		return k != null && key.equals(k.toString());
	}

	/** Taps the directory row of the element with this key, as a person would, and returns the card it opens. */
	static InfoActivity openFromDirectory(MainActivity main, String key) {
		// The directory list is the first visible expandable list that already has an adapter.
		ExpandableListView list = find(main.getWindow().getDecorView(), ExpandableListView.class, v -> v.getExpandableListAdapter() != null);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// The lambda cannot assign to locals, so the found group and child indexes are written
		// into this array.
		int[] at = new int[2];
		// Polls until the directory has loaded a child whose data carries the key. The first match
		// in group-then-child order wins.
		Device.waitFor(() -> {
			for (int g = 0; g < adapter.getGroupCount(); g++)
				for (int c = 0; c < adapter.getChildrenCount(g); c++) {
					Object child = adapter.getChild(g, c);
					if (child instanceof Listable && key(((Listable<?>) child).getData(), key)) {
						at[0] = g;
						at[1] = c;
						return true;
					}
				}
			return false;
		});
		list.expandGroup(at[0]);
		// performItemClick takes a flat list position, so the child's packed position is converted
		// only after its group is expanded. Expanding first is what makes the child part of the
		// flat list.
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(at[0], at[1]));
		// The child view is built fresh from the adapter, just as a shown row would be.
		list.performItemClick(adapter.getChildView(at[0], at[1], false, null, list), flat, adapter.getChildId(at[0], at[1]));
		return card();
	}

	/** The user's own card, from the picture in the main screen's action bar. */
	static InfoActivity openOwnCard(MainActivity main) {
		main.findViewById(R.id.actionbar_image).performClick();
		return card();
	}

	private static InfoActivity card() {
		// Waits for the card activity to start, then idles for half a second so its first load
		// settles before tests read it.
		InfoActivity info = Device.until(InfoActivity.class);
		Device.idle(500);
		return info;
	}

	@SuppressWarnings("unchecked")
	static <T extends View> T find(View root, Class<T> type, Predicate<T> test) {
		if (type.isInstance(root) && root.getVisibility() == View.VISIBLE && test.test((T) root))
			return (T) root;
		if (root instanceof ViewGroup && root.getVisibility() == View.VISIBLE)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type, test);
				if (found != null)
					return found;
			}
		return null;
	}

	static List<String> titles(InfoActivity info) {
		PagerAdapter adapter = ((ViewPager) info.findViewById(R.id.viewpager)).getAdapter();
		List<String> titles = new ArrayList<>();
		// A null title becomes the string "null", so it never matches a real title.
		for (int i = 0; i < adapter.getCount(); i++)
			titles.add(String.valueOf(adapter.getPageTitle(i)));
		return titles;
	}

	/** Shows the tab with this title (waiting for it to appear) and returns its page. */
	static View tab(InfoActivity info, int title) {
		String name = info.getString(title);
		// Tabs can appear later as the card loads, so the title is awaited before its index is
		// looked up.
		Device.waitFor(() -> titles(info).contains(name));
		ViewPager pager = info.findViewById(R.id.viewpager);
		pager.setCurrentItem(titles(info).indexOf(name));
		Device.idle(200);
		// The pager itself can never match, since its parent is not itself, so this returns its
		// first visible direct child.
		return find(pager, View.class, v -> v.getParent() == pager);
	}

	/** The list on a tab, shown (the pages are made anew whenever the tabs change). */
	static ListView listOn(InfoActivity info, int title) {
		return find(tab(info, title), ListView.class, v -> true);
	}

	/** The texts of the rows of the list on a page. */
	static List<String> rows(View page) {
		// Rows are read from the first visible adapter view. Each row is built with getView, so
		// rows scrolled out of sight are included, and all their texts are flattened into one
		// list.
		AdapterView<?> list = find(page, AdapterView.class, v -> true);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			out.addAll(Ui.texts(list.getAdapter().getView(i, null, list)));
		return out;
	}

	/** Taps the first row of the list on a page whose texts contain the given text. */
	static void tapRow(View page, String text) {
		ConferencePushSupport.tapListRow(find(page, ListView.class, v -> true), text);
	}

	/** Hands a finished activity's result to the one that started it, as Android does. */
	static void returnResult(Activity caller, Activity called) {
		assertTrue(called.isFinishing());
		// The caller receives the called activity's own start intent, result code and result
		// intent. The assertion first makes sure the card really finished.
		shadowOf(caller).receiveResult(called.getIntent(), shadowOf(called).getResultCode(), shadowOf(called).getResultIntent());
	}

	static Intent nextIntent() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Taps the status line and picks a profile in the profile dialog. */
	static void chooseProfile(InfoActivity info, String profile) {
		View status = info.findViewById(R.id.actionbar_lvl2_text);
		// The status line may get its click listener only after loading, so the test waits for one
		// before clicking.
		Device.waitFor(status::hasOnClickListeners);
		status.performClick();
		Device.waitFor(() -> info.getFragmentManager().findFragmentByTag("ProfileSettingsDialog") != null);
		Device.idle(200);
		// The dialog is looked up by its fragment tag after an idle, so its view exists by then.
		DialogFragment dialog = (DialogFragment) info.getFragmentManager().findFragmentByTag("ProfileSettingsDialog");
		ExpandableListView list = dialog.getDialog().findViewById(R.id.profile_list);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// Each group row is built fresh and searched for the profile name, and its click_area view
		// is what selects the profile. A missing name fails the test.
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			View group = adapter.getGroupView(g, false, null, list);
			if (Ui.texts(group).contains(profile)) {
				group.findViewById(R.id.click_area).performClick();
				return;
			}
		}
		throw new AssertionError("No profile " + profile);
	}

	static String status(InfoActivity info) {
		return ((TextView) info.findViewById(R.id.actionbar_lvl2_text)).getText().toString();
	}

	// ----- the contact card; call, SMS, e-mail -----

	@Test
	public void colleagueCardSendsSmsMailAndCall() {
		MainActivity main = Ui.signIn("alice", "alice-pass");
		InfoActivity info = openFromDirectory(main, "extension-2");
		assertEquals("Bob Berg", ((TextView) info.findViewById(R.id.contact_info_name_text)).getText().toString());
		View page = tab(info, R.string.info_activity_tab_information);
		assertTrue(rows(page).toString(), rows(page).contains("bob@home.example"));

		// The message icon of the mobile number row opens the SMS app.
		ListView list = find(page, ListView.class, v -> true);
		// Row 0 of the information list is the mobile number. Its extra button starts ACTION_VIEW
		// on an sms: URI.
		list.getAdapter().getView(0, null, list).findViewById(R.id.fragment_colleague_extra_button).performClick();
		Intent sms = nextIntent();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("sms:+46701234502", sms.getDataString());

		// The e-mail row goes back to the main screen, which opens the mail app.
		tapRow(page, "bob@home.example");
		returnResult(main, info);
		Intent mail = nextIntent();
		// The mail intent may come wrapped in a chooser, so it is unwrapped when the action is
		// ACTION_CHOOSER.
		Intent inner = Intent.ACTION_CHOOSER.equals(mail.getAction()) ? mail.getParcelableExtra(Intent.EXTRA_INTENT) : mail;
		assertEquals("bob@home.example", inner.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		// A number row goes back too: the main screen offers the ways to call it.
		InfoActivity again = openFromDirectory(main, "extension-2");
		tapRow(tab(again, R.string.info_activity_tab_information), "+4681234502");
		returnResult(main, again);
		Device.idle(200);
		// The main screen shows the call dialog under the call string as its tag, with the number
		// as its EXTRA_DATA argument.
		Fragment dialog = main.getFragmentManager().findFragmentByTag(main.getString(R.string.call));
		assertTrue(dialog instanceof CallDialog);
		assertEquals("+4681234502", dialog.getArguments().getSerializable("EXTRA_DATA"));
	}

	// ----- active profile of a colleague, an IVR and my own -----

	@Test
	public void changesColleagueProfile() {
		MainActivity main = Ui.signIn("alice", "alice-pass");
		InfoActivity info = openFromDirectory(main, "extension-3");
		chooseProfile(info, "Available");
		ExtensionDTO carol = store().extension(new ExtensionEntityKey(3));
		// Choosing a profile updates the colleague on the server: both the active profile key and
		// the state change.
		Device.waitFor(() -> "profile-31".equals(String.valueOf(carol.getActiveProfile().getKey())));
		assertEquals(ExtensionDTO.ExtensionState.AVAILABLE, carol.getState());
		Device.waitFor(() -> status(info).contains("Available"));
	}

	@Test
	public void changesIvrProfile() {
		MainActivity main = Ui.signIn("alice", "alice-pass");
		InfoActivity info = openFromDirectory(main, "refer-1");
		// The IVR's current profile must show before another is chosen, so the change starts from
		// a loaded status.
		Device.waitFor(() -> status(info).contains("Office hours"));
		chooseProfile(info, "Closed");
		ReferDTO refer = store().data().refers.get(0);
		Device.waitFor(() -> "profile-62".equals(String.valueOf(refer.getActiveProfile().getKey())));
		// Choosing Closed also sets the IVR's refer state to UNAVAILABLE.
		assertEquals(ReferDTO.ReferState.UNAVAILABLE, refer.getReferState());
		Device.waitFor(() -> status(info).contains("Closed"));
	}

	@Test
	public void changesOwnProfileUntilItsDefaultEnd() {
		MainActivity main = Ui.signIn("alice", "alice-pass");
		InfoActivity info = openOwnCard(main);
		chooseProfile(info, "Lunch");
		ExtensionDTO alice = store().extension(new ExtensionEntityKey(1));
		Device.waitFor(() -> "profile-12".equals(String.valueOf(alice.getActiveProfile().getKey())));
		// Lunch lasts an hour by default.
		long until = alice.getActiveProfile().getActiveUntil().getTime() - System.currentTimeMillis();
		// until is the time left on the profile, computed as activeUntil minus now. With a
		// one-hour default it starts just under 60 minutes, and the lower bound allows up to five
		// minutes of delay, so 59 minutes 58 seconds passes.
		assertTrue(String.valueOf(until), until > 55 * 60000 && until <= 60 * 60000);
		Device.waitFor(() -> status(info).contains("Lunch"));
	}

	// ----- one-to-one chat inside the card -----

	@Test
	public void chatsWithColleagueInsideTheCard() {
		MainActivity main = Ui.signIn("alice", "alice-pass");
		int sessions = store().data().chatSessions.size();
		InfoActivity info = openFromDirectory(main, "extension-3");
		// Opening the card starts a one-to-one session with her.
		Device.waitFor(() -> store().data().chatSessions.size() == sessions + 1);
		// The new session is appended, so it sits at the index of the old count.
		ChatSessionDTO session = store().data().chatSessions.get(sessions);
		assertTrue(store().isMember(session, store().extension(new ExtensionEntityKey(3)).getChatUserKey()));
		// The idle lets the card finish setting up the session before its Messages tab is used.
		Device.idle(500);
		View page = tab(info, R.string.info_activity_tab_messages);
		((EditText) page.findViewById(R.id.chat_message_edit_text)).setText("Hello Carol");
		page.findViewById(R.id.chat_message_send_button).performClick();
		List<ChatMessageDTO> messages = store().messages(session);
		Device.waitFor(() -> !messages.isEmpty());
		assertEquals("Hello Carol", messages.get(0).getMessage());
		// The sent message must also appear in the card's own message list, not only on the
		// server.
		Device.waitFor(() -> Ui.listTexts(info).contains("Hello Carol"));
	}

	// ----- call log and voice messages of one contact -----

	@Test
	public void callLogEntryShowsItsCallsAndPlaysItsVoiceMessage() throws ReflectiveOperationException {
		MainActivity main = Ui.signIn("alice", "alice-pass");
		// The call-log row of a number in the global directory only (no colleague, no contact of the user).
		ListView log = MainScreenSupport.openTab(main, 1);
		int[] found = {-1};
		// Scans every row for the name or the number. found keeps the last matching index, and -1
		// means the row has not loaded yet.
		Device.waitFor(() -> {
			for (int i = 0; i < log.getAdapter().getCount(); i++)
				if (Ui.texts(log.getAdapter().getView(i, null, log)).contains("Gustav Gran") || Ui.texts(log.getAdapter().getView(i, null, log)).contains("+46317770013"))
					found[0] = i;
			return found[0] >= 0;
		});
		int position = found[0];
		log.performItemClick(log.getAdapter().getView(position, null, log), position, log.getAdapter().getItemId(position));
		InfoActivity info = card();
		// Opening from the call log hands the card the logged call itself, not a colleague or
		// contact.
		assertTrue(info.getIntent().getSerializableExtra(InfoActivity.EXTRA_DATA) instanceof LoggedCallDTO);
		Device.waitFor(() -> listOn(info, R.string.info_activity_tab_logged_calls).getAdapter().getCount() == 1);

		Device.waitFor(() -> listOn(info, R.string.info_activity_tab_voice_messages).getAdapter().getCount() == 1);
		VoiceMessageDTO stored = store().extension(new ExtensionEntityKey(1)).getVoiceMessages().get(0);
		// The message starts unread and must turn read on the server once it has played.
		assertEquals(VoiceMessageDTO.VoiceMessageState.unread, stored.getVoiceMessageState());
		play(info, listOn(info, R.string.info_activity_tab_voice_messages));
		Device.waitFor(() -> stored.getVoiceMessageState() == VoiceMessageDTO.VoiceMessageState.read);
	}

	@Test
	public void sharedVoicemailBoxPlaysItsMessages() throws ReflectiveOperationException {
		MainActivity main = Ui.signIn("alice", "alice-pass");
		InfoActivity info = openFromDirectory(main, "voicemail-1");
		Device.waitFor(() -> listOn(info, R.string.info_activity_tab_voice_messages).getAdapter().getCount() == 1);
		VoiceMessageDTO stored = store().data().voicemails.get(0).getVoiceMessages().get(0);
		play(info, listOn(info, R.string.info_activity_tab_voice_messages));
		Device.waitFor(() -> stored.getVoiceMessageState() == VoiceMessageDTO.VoiceMessageState.read);
		// Playing the box's message leaves the user's own voice message unread.
		assertEquals(VoiceMessageDTO.VoiceMessageState.unread, store().extension(new ExtensionEntityKey(1)).getVoiceMessages().get(0).getVoiceMessageState());

		// Pulling the list down fetches the box again: a message new in the box shows, one deleted from it goes.
		List<VoiceMessageDTO> box = store().data().voicemails.get(0).getVoiceMessages();
		VoiceMessageDTO added = new VoiceMessageDTO();
		added.setUniqueId("1700000101.22");
		added.setReceivedDate(new Date());
		added.setNumber("+4681234503");
		box.add(added);
		// Each pull must show the box's current contents: two messages after adding, then one
		// after removing the first.
		pullVoiceMessages(info, 2);
		box.remove(stored);
		pullVoiceMessages(info, 1);
		// The remaining message comes from a number that the directory resolves to a colleague's
		// name.
		assertTrue(rows(tab(info, R.string.info_activity_tab_voice_messages)).contains("Carol Carlsson"));
		// A pull on the box's Calls tab stops its spinner too.
		SwipeRefreshLayout calls = find(tab(info, R.string.info_activity_tab_logged_calls), SwipeRefreshLayout.class, v -> true);
		MainScreenSupport.pullDown(calls);
		Device.waitFor(() -> !calls.isRefreshing());
	}

	/** Pulls the voice messages list down and waits until it shows this many rows and stops spinning. */
	private static void pullVoiceMessages(InfoActivity info, int count) {
		// The tab and its list are looked up again on every poll, since the pages are rebuilt when
		// the tabs change. listOn can return null in between.
		int title = R.string.info_activity_tab_voice_messages;
		MainScreenSupport.pullDown(find(tab(info, title), SwipeRefreshLayout.class, v -> true));
		Device.waitFor(() -> listOn(info, title) != null && listOn(info, title).getAdapter().getCount() == count
				&& !find(tab(info, title), SwipeRefreshLayout.class, v -> true).isRefreshing());
	}

	/** Taps the first voice message and plays it in the player dialog, until it plays. */
	private static void play(InfoActivity info, ListView list) throws ReflectiveOperationException {
		// Clicking row 0 opens the player dialog, which is then found by its VoiceMailPlayer
		// fragment tag.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
		Device.idle(200);
		DialogFragment dialog = (DialogFragment) info.getFragmentManager().findFragmentByTag("VoiceMailPlayer");
		dialog.getDialog().findViewById(R.id.playButton).performClick();
		// The dialog's private mediaPlayer field is read by reflection. Waiting until it exists
		// and reports playing depends on the three-second duration set before each test.
		java.lang.reflect.Field field = dialog.getClass().getDeclaredField("mediaPlayer");
		field.setAccessible(true);
		Device.waitFor(() -> {
			try {
				return field.get(dialog) != null && ((android.media.MediaPlayer) field.get(dialog)).isPlaying();
			} catch (IllegalAccessException e) {
				// A reflection access failure fails the test instead of being swallowed.
				throw new AssertionError(e);
			}
		});
	}

	/** Pulling the calls list down fetches the user's calls again (requestVoiceMessagesAndLoggedCalls(true)). */
	@Test
	public void pullingCallsDownShowsNewCallsOfTheContact() {
		MainActivity main = Ui.signIn("alice", "alice-pass");
		InfoActivity info = openFromDirectory(main, "contact-10");
		Device.waitFor(() -> listOn(info, R.string.info_activity_tab_logged_calls).getAdapter().getCount() == 1);

		LoggedCallDTO call = new LoggedCallDTO();
		call.setKey(LoggedCallEntityKey.fromString("loggedcall-104"));
		call.setLoggedCallType(LoggedCallDTO.LoggedCallType.incoming);
		call.setStartTime(new Date());
		call.setDurationInSeconds(30);
		call.setNumber("+46405550010");
		// A second call from the contact's number is added to the user's log on the server. The
		// tab shows it only after a pull.
		store().extension(new ExtensionEntityKey(1)).getLoggedCalls().add(call);

		SwipeRefreshLayout swipe = find(tab(info, R.string.info_activity_tab_logged_calls), SwipeRefreshLayout.class, v -> true);
		long t = SystemClock.uptimeMillis();
		// A synthetic drag goes from y 10 down to 800 over 100 ms. That is long enough for the
		// layout to start refreshing, which the assertion right after checks.
		swipe.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		swipe.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 400, 0));
		swipe.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 800, 0));
		assertTrue(swipe.isRefreshing());
		Device.waitFor(() -> listOn(info, R.string.info_activity_tab_logged_calls).getAdapter().getCount() == 2 && !swipe.isRefreshing());
	}

	/** A colleague's card lists the user's calls with them and their messages to the user. */
	@Test
	public void colleagueCardsListTheirCallsAndVoiceMessages() {
		MainActivity main = Ui.signIn("alice", "alice-pass");
		InfoActivity bob = openFromDirectory(main, "extension-2");
		// Bob's missed call (0 s) and Carol's message (2 s).
		Device.waitFor(() -> rows(tab(bob, R.string.info_activity_tab_logged_calls)).toString().contains("0m00s"));
		bob.finish();
		InfoActivity carol = openFromDirectory(main, "extension-3");
		Device.waitFor(() -> rows(tab(carol, R.string.info_activity_tab_voice_messages)).toString().contains("0m02s"));
	}

	// ----- a colleague's last position on the map -----

	@Test
	public void showsColleaguesLastPositionOnMap() throws Exception {
		MainActivity main = Ui.signIn("alice", "alice-pass");
		PositionDTO position = new PositionDTO();
		position.setLatitude(57.7089);
		position.setLongitude(11.9746);
		position.setUpdateTime(new Date());
		store().extension(new ExtensionEntityKey(2)).setPosition(position);
		InfoActivity info = openFromDirectory(main, "extension-2");
		View page = tab(info, R.string.info_activity_tab_voice_map);
		MapView map = find(page, MapView.class, v -> true);
		// The map object's private markers list is read by reflection. The first marker must sit
		// at the stored coordinates within 1e-9.
		java.lang.reflect.Field field = map.getMap().getClass().getDeclaredField("markers");
		field.setAccessible(true);
		@SuppressWarnings("unchecked")
		List<MarkerOptions> markers = (List<MarkerOptions>) field.get(map.getMap());
		assertEquals(57.7089, markers.get(0).getPosition().latitude, 1e-9);
		assertEquals(11.9746, markers.get(0).getPosition().longitude, 1e-9);
	}

	// ----- mobile data -----

	@Test
	public void mobileDataUsageRoamingResetAndTopUp() {
		MainActivity main = Ui.signIn("alice", "alice-pass");
		InfoActivity info = openOwnCard(main);
		View page = tab(info, R.string.info_activity_tab_voice_mobile_data);
		List<String> shown = Ui.listTexts(info);
		// All three figures must show at once among the tab's texts.
		assertTrue(shown.toString(), shown.contains("1288 MB") && shown.contains("5368 MB") && shown.contains("12%"));

		mobileView(info, R.id.buy_extra_surf).performClick();
		// The top-up button starts a view intent for a web address.
		assertEquals("https://home.voicehub.example/topup", nextIntent().getDataString());

		mobileView(info, R.id.data_reset).performClick();
		// Resetting asks for confirmation. After the positive button, the server counts one reset
		// and the first SIM's roaming usage drops to zero.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		se.valtatix.api.internal.dto.MobileSubscriptionDTO stored = store().extension(new ExtensionEntityKey(1)).getMobileSubscription();
		Device.waitFor(() -> stored.getRoamingCutOffTotalNumberResets() == 1);
		assertEquals(0f, stored.getSimcards().get(0).getRoamingData().getRoamingUsagePercentage(), 0f);
		Device.waitFor(() -> Ui.listTexts(info).contains("0%"));
		// The reset clears only the roaming percentage; the usage in MB stays as it was.
		assertTrue(Ui.listTexts(info).contains("1288 MB"));
	}

	@Test
	public void dataAbroadLimitTurnsOnButMayNotBeTurnedOff() {
		MainActivity main = Ui.signIn("alice", "alice-pass");
		se.valtatix.api.internal.dto.MobileSubscriptionDTO stored = store().extension(new ExtensionEntityKey(1)).getMobileSubscription();
		// The cost-control service starts inactive, so the toggle first shows unchecked.
		stored.setCostControlServiceState(se.valtatix.api.internal.dto.MobileRoamingDTO.CostControlServiceState.INACTIVE);
		InfoActivity info = openOwnCard(main);
		View page = tab(info, R.string.info_activity_tab_voice_mobile_data);
		Device.waitFor(() -> !((android.widget.ToggleButton) mobileView(info, R.id.limit_max_data_usage_abroad_toggle)).isChecked());
		mobileView(info, R.id.limit_max_data_usage_abroad_toggle).performClick();
		Device.waitFor(() -> stored.getCostControlServiceState() == se.valtatix.api.internal.dto.MobileRoamingDTO.CostControlServiceState.ACTIVE);

		// With a limit on resets, the limit can't be turned off again.
		Device.waitFor(() -> ((android.widget.ToggleButton) mobileView(info, R.id.limit_max_data_usage_abroad_toggle)).isChecked());
		android.widget.ToggleButton toggle = (android.widget.ToggleButton) mobileView(info, R.id.limit_max_data_usage_abroad_toggle);
		// Turning the limit off is refused with a toast, and the toggle stays checked.
		toggle.performClick();
		assertEquals(info.getString(R.string.mobile_data_unallowed_to_disable_roaming_cutoff), ShadowToast.getTextOfLatestToast());
		assertTrue(toggle.isChecked());
		// After idling, the server still has the service ACTIVE.
		Device.idle(300);
		assertEquals(se.valtatix.api.internal.dto.MobileRoamingDTO.CostControlServiceState.ACTIVE, stored.getCostControlServiceState());
	}

	/** The visible view with this id in the rows of the mobile data list. */
	static View mobileView(InfoActivity info, int id) {
		// Every row is built fresh from the adapter, and the first visible view with the id, in
		// row order, is returned. If no row has one, the test fails.
		ListView list = tab(info, R.string.info_activity_tab_voice_mobile_data).findViewById(R.id.fragment_info_mobile_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View found = find(list.getAdapter().getView(i, null, list), View.class, v -> v.getId() == id);
			if (found != null)
				return found;
		}
		throw new AssertionError("Nothing shown with id " + id);
	}
}
