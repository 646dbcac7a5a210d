/*
 * Robolectric tests of a switchboard queue's info screen and its settings: active profile, name,
 * call strategy, waiting music, welcome sound and the forwarding of a closed queue. Each test
 * signs alice in, opens the first queue in the directory and, once the full queue has loaded,
 * drives a screen or a picker. The result is then checked both in the server's stored queue, read
 * through stored(), and on screen. Pickers are opened with open, their request intent is saved
 * from opened at once, and answer later returns their result to the screen that asked. openQueue
 * and openWelcoming are also used by QueueMembersTest.
 */
package se.valtatix.android.otg.activity.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.QueueSupport.answer;
import static testutil.QueueSupport.open;
import static testutil.QueueSupport.opened;
import static testutil.QueueSupport.tapRow;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import se.valtatix.android.otg.R;
import se.valtatix.android.otg.activity.MainActivity;
import se.valtatix.android.otg.activity.NumberPickerActivity;
import se.valtatix.android.otg.activity.SongPickerActivity;
import se.valtatix.android.otg.activity.StringPickerActivity;
import se.valtatix.android.otg.data.Listable;
import se.valtatix.api.internal.dto.ProfileDTO;
import se.valtatix.api.internal.dto.QueueDTO;
import stubs.host.Device;
import stubs.host.HostContactsProvider;
import stubs.server.PbxServer;
import testutil.Ui;

@RunWith(RobolectricTestRunner.class)
public class QueueTest {

	/** The device's phone book, which the main screen's lists look numbers up in. */
	@Before
	public void phoneBook() {
		Robolectric.setupContentProvider(HostContactsProvider.class, ContactsContract.AUTHORITY);
	}

	static QueueDTO stored() {
		// The first queue in the server's data is the one the directory shows; tests change this
		// object directly to set up server-side conditions.
		return PbxServer.start().store().data().queues.get(0);
	}

	/** Signs in and taps the queue in the directory. */
	static QueueInfoActivity openQueue(MainActivity main) {
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.fragment_valtatix_expandable_list);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// The first child whose Listable data is a QueueDTO is opened; the group is expanded
		// first, since a flat position only exists for children of expanded groups.
		for (int g = 0; g < adapter.getGroupCount(); g++)
			for (int c = 0; c < adapter.getChildrenCount(g); c++)
				if (adapter.getChild(g, c) instanceof Listable && ((Listable<?>) adapter.getChild(g, c)).getData() instanceof QueueDTO) {
					list.expandGroup(g);
					list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
					QueueInfoActivity info = open(main, QueueInfoActivity.class);
					// The full queue (members, profiles, settings) has come from the switchboard.
					Device.waitFor(() -> info.mQueueDTO.getProfiles() != null);
					return info;
				}
		// The directory's rows are included in the error to show what was listed instead.
		throw new AssertionError("No queue in the directory: " + Ui.listTexts(main));
	}

	static QueueInfoActivity openQueue() {
		return openQueue(Ui.signIn("alice", "alice-pass"));
	}

	@Test
	public void closeQueueThroughItsProfile() {
		QueueInfoActivity info = openQueue();
		info.findViewById(R.id.actionbar_lvl2_text).performClick();
		// The profile dialog is shown as a fragment, so the looper is run a little before the
		// fragment manager is asked for it.
		Device.idle(200);
		DialogFragment dialog = (DialogFragment) info.getFragmentManager().findFragmentByTag("ProfileSettingsDialog");
		ExpandableListView profiles = (ExpandableListView) dialog.getDialog().findViewById(R.id.profile_list);
		ExpandableListAdapter adapter = profiles.getExpandableListAdapter();
		// Child 0 of each group holds that group's profile; the group header's click area of the
		// profile described as "Closed" is the one clicked.
		for (int g = 0; g < adapter.getGroupCount(); g++)
			if ("Closed".equals(((ProfileDTO) adapter.getChild(g, 0)).getDescription()))
				adapter.getGroupView(g, false, null, profiles).findViewById(R.id.click_area).performClick();
		// Choosing the closed profile makes the server mark the queue as unavailable and store
		// that profile as active.
		Device.waitFor(() -> QueueDTO.QueueState.UNAVAILABLE == stored().getQueueState());
		assertEquals("profile-52", stored().getActiveProfile().getKey().toString());
		Device.waitFor(() -> Ui.texts(info.getWindow().getDecorView()).contains("Closed"));
	}

	@Test
	public void renameQueueKeepsItsOtherSettings() {
		QueueInfoActivity info = openQueue();
		info.findViewById(R.id.activity_queue_info_name_edit_button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.queue_name_edit_text)).setText("Helpdesk");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Renaming must send the whole queue back unchanged apart from its name, so strategy,
		// waiting sound and editable flag are checked after the new name arrives.
		Device.waitFor(() -> "Helpdesk".equals(stored().getDescription()));
		assertEquals(QueueDTO.QueueCallStrategy.RING_ALL, stored().getQueueCallStrategy());
		assertEquals("usersound-2", stored().getWaitingSound().getKey().toString());
		assertEquals(Boolean.TRUE, stored().getEditable());
		Device.waitFor(() -> Ui.texts(info.getWindow().getDecorView()).contains("Helpdesk"));
	}

	@Test
	public void callQueueNumberFromMain() {
		MainActivity main = Ui.signIn("alice", "alice-pass");
		QueueInfoActivity info = openQueue(main);
		Intent request = opened;
		// The call button does not dial itself: it finishes with a result whose DATA extra is the
		// queue's number, and main acts on it once answer delivers it.
		info.findViewById(R.id.activity_queue_info_phone_number_call_button).performClick();
		assertEquals("+4681234560", shadowOf(info).getResultIntent().getStringExtra("DATA"));
		answer(main, request, info);
		// The call dialog is added as a fragment after the result arrives, so the looper is run
		// before it is looked up by its tag.
		Device.idle(300);
		DialogFragment call = (DialogFragment) main.getFragmentManager().findFragmentByTag(main.getString(R.string.call));
		assertEquals("+4681234560", call.getArguments().getSerializable("EXTRA_DATA"));
	}

	@Test
	public void changeCallStrategy() {
		QueueInfoActivity info = openQueue();
		// Row 3 of the queue's settings list opens the call strategy screen.
		tapRow(info, R.id.activity_queue_info_settings_list, 3);
		QueueCallStrategyActivity strategy = open(info, QueueCallStrategyActivity.class);
		strategy.findViewById(R.id.call_strategy_option).performClick();
		StringPickerActivity picker = open(strategy, StringPickerActivity.class);
		Intent request = opened;
		// The picker offers six strategies; row 5 is the one saved as SEQUENTIAL.
		assertEquals(6, ((ListView) picker.findViewById(R.id.listView)).getAdapter().getCount());
		tapRow(picker, R.id.listView, 5);
		answer(strategy, request, picker);
		Device.waitFor(() -> QueueDTO.QueueCallStrategy.SEQUENTIAL == stored().getQueueCallStrategy());
		// The description is checked as well, so the strategy change must keep the queue's other
		// fields.
		assertEquals("Support", stored().getDescription());
		Device.waitFor(() -> Ui.texts(strategy.getWindow().getDecorView()).contains(strategy.getString(R.string.queue_call_strategy_sequential)));
	}

	@Test
	public void renameFailureShowsToast() {
		QueueInfoActivity info = openQueue();
		// Removing the queue from the server after the screen opened makes the later update fail.
		PbxServer.start().store().data().queues.clear();
		info.findViewById(R.id.activity_queue_info_name_edit_button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.queue_name_edit_text)).setText("Helpdesk");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.waitFor(() -> info.getString(R.string.failed_to_update_queue).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void readOnlyQueueOffersNoChanges() {
		MainActivity main = Ui.signIn("alice", "alice-pass");
		// The queue is marked read-only on the server after sign-in but before it is opened, so
		// the full queue fetched on open already carries the flag.
		stored().setEditable(false);
		QueueInfoActivity info = openQueue(main);
		Device.waitFor(() -> info.findViewById(R.id.activity_queue_info_name_edit_button).getVisibility() == View.INVISIBLE);
		tapRow(info, R.id.activity_queue_info_settings_list, 3);
		QueueCallStrategyActivity strategy = open(info, QueueCallStrategyActivity.class);
		strategy.findViewById(R.id.call_strategy_option).performClick();
		StringPickerActivity picker = open(strategy, StringPickerActivity.class);
		// In a read-only queue tapping an option neither finishes the picker nor changes the
		// stored strategy.
		tapRow(picker, R.id.listView, 5);
		assertFalse(picker.isFinishing());
		assertEquals(QueueDTO.QueueCallStrategy.RING_ALL, stored().getQueueCallStrategy());
	}

	@Test
	public void changeWaitingMusicAfterStreamedPreview() throws Exception {
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Every media player the app creates is captured, and any source is reported with a 3000
		// ms duration and no preparation delay, so a preview starts playing at once.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		QueueInfoActivity info = openQueue();
		tapRow(info, R.id.activity_queue_info_settings_list, 2);
		SongPickerActivity songs = open(info, SongPickerActivity.class);
		Intent request = opened;
		ListView list = (ListView) songs.findViewById(R.id.listView);
		Device.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		assertEquals(Arrays.asList("Calm piano", "Jazz trio"), Ui.listTexts(songs));

		// The arrow on row 1 plays a preview of the second song without choosing it.
		list.getAdapter().getView(1, null, list).findViewById(R.id.right_arrow).performClick();
		Device.waitFor(() -> !players.isEmpty() && players.get(0).isReallyPlaying());
		String url = "https://www1.media-host.example/sounds/jazz.wav";
		// The preview streams from the song's address on the media host rather than from a local
		// file.
		assertEquals(DataSource.toDataSource(url), players.get(0).getDataSource());
		try (InputStream in = new URL(url).openStream()) {
			// The first four bytes of the streamed file must be the RIFF tag of a WAV file.
			assertEquals("RIFF", new String(in.readNBytes(4), StandardCharsets.US_ASCII));
		}

		// Tapping the row itself, not its arrow, chooses the song and finishes the picker.
		tapRow(songs, R.id.listView, 1);
		answer(info, request, songs);
		Device.waitFor(() -> "usersound-3".equals(stored().getWaitingSound().getKey().toString()));
	}

	static QueueWelcomingActivity openWelcoming() {
		QueueInfoActivity info = openQueue();
		// Row 1 of the queue's settings list opens the welcoming screen; the wait for "Closed"
		// makes sure its rows have loaded.
		tapRow(info, R.id.activity_queue_info_settings_list, 1);
		QueueWelcomingActivity welcome = open(info, QueueWelcomingActivity.class);
		Device.waitFor(() -> Ui.listTexts(welcome).contains("Closed"));
		return welcome;
	}

	@Test
	public void changeWelcomeSound() {
		QueueWelcomingActivity welcome = openWelcoming();
		// The welcoming list has a row for each profile and one for call forwarding.
		assertEquals(Arrays.asList("Open", "Welcome", "Closed", welcome.getString(R.string.queue_forward_call)), Ui.listTexts(welcome));
		tapRow(welcome, R.id.activity_queue_welcoming_list, 0);
		SongPickerActivity songs = open(welcome, SongPickerActivity.class);
		Intent request = opened;
		ListView list = (ListView) songs.findViewById(R.id.listView);
		Device.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 5);
		// The song picker puts a "no welcoming sound" choice first, so row 3 is Jazz.
		assertEquals(Arrays.asList(welcome.getString(R.string.queue_no_welcoming_sound), "Welcome", "Calm music", "Jazz", "My greeting"), Ui.listTexts(songs));
		tapRow(songs, R.id.listView, 3);
		answer(welcome, request, songs);
		Device.waitFor(() -> "usersound-3".equals(stored().getWelcomeSound().getKey().toString()));
		assertTrue(Ui.listTexts(welcome).contains("Jazz"));
	}

	@Test
	public void closedQueueForwardsToColleagueThenPlaysSound() {
		QueueWelcomingActivity welcome = openWelcoming();
		// Row 1 of the welcoming list opens the screen for the queue's closed profile, which shows
		// the number calls are forwarded to.
		tapRow(welcome, R.id.activity_queue_welcoming_list, 1);
		QueueWelcomingProfileNotAvaliableActivity closed = open(welcome, QueueWelcomingProfileNotAvaliableActivity.class);
		assertTrue(Ui.texts(closed.getWindow().getDecorView()).contains("+4681234500"));

		closed.findViewById(R.id.activity_queue_welcoming_profile_not_avaliable_song_or_number_layout).performClick();
		NumberPickerActivity numbers = open(closed, NumberPickerActivity.class);
		Intent request = opened;
		ExpandableListView list = (ExpandableListView) numbers.findViewById(R.id.fragment_valtatix_expandable_list);
		Device.waitFor(() -> Ui.listTexts(numbers).contains("Bob Berg"));
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// Every child whose contact's first name is Bob is clicked; the loop does not stop at the
		// first match.
		for (int g = 0; g < adapter.getGroupCount(); g++)
			for (int c = 0; c < adapter.getChildrenCount(g); c++)
				if (((Listable<?>) adapter.getChild(g, c)).getContact() != null && "Bob".equals(((Listable<?>) adapter.getChild(g, c)).getContact().getFirstName())) {
					list.expandGroup(g);
					list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
				}
		answer(closed, request, numbers);
		// Picking a colleague makes his number the forwarding redirect of the closed profile.
		Device.waitFor(() -> "+4681234502".equals(closedProfile().getCallForwarding().getRedirect().getNumber()));

		closed.findViewById(R.id.activity_queue_welcoming_profile_not_avaliable_play_container).performClick();
		SongPickerActivity songs = open(closed, SongPickerActivity.class);
		request = opened;
		ListView songList = (ListView) songs.findViewById(R.id.listView);
		Device.waitFor(() -> songList.getAdapter() != null && songList.getAdapter().getCount() == 5);
		tapRow(songs, R.id.listView, 4);
		answer(closed, request, songs);
		// Choosing the last sound instead replaces the redirect with a different number, and the
		// screen shows the sound's name.
		Device.waitFor(() -> "00469135825995501".equals(closedProfile().getCallForwarding().getRedirect().getNumber()));
		Device.waitFor(() -> Ui.texts(closed.getWindow().getDecorView()).contains("My greeting"));
	}

	static ProfileDTO closedProfile() {
		// Index 1 of the stored queue's profiles is the one the closed-profile screen edits.
		return stored().getProfiles().get(1);
	}
}
