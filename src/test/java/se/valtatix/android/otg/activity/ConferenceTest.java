/*
 * Robolectric tests open the conference room screen from the main screen's directory. They check
 * that its switch, call button and invite dialog act on the stub server's store or start the
 * expected apps. openConference signs in, waits for the room row to get its members, taps the row,
 * and waits until the screen lists a member and enables its switch. Tests then click views and
 * poll Device.waitFor against the server store and the screen. mMain keeps the main screen from
 * that sign-in, so finished results can be handed back to it.
 */
package se.valtatix.android.otg.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.Arrays;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import se.valtatix.android.otg.R;
import se.valtatix.api.internal.dto.ChatSessionDTO;
import se.valtatix.api.internal.dto.ConferenceDTO;
import se.valtatix.api.internal.dto.ExtensionDTO;
import se.valtatix.api.internal.entity.ExtensionEntityKey;
import stubs.host.Device;
import stubs.server.PbxServer;
import stubs.server.PbxStore;
import testutil.ConferencePushSupport;
import testutil.Ui;

@RunWith(RobolectricTestRunner.class)
public class ConferenceTest {

	/**
	 * Every way of inviting must carry this text, which is built from the room's dial-in number
	 * and PIN.
	 */
	private static final String INVITE = "You are invited to a telephone conference. Call +4681234590, PIN code: 4321";

	private MainActivity mMain;

	/**
	 * Each test starts with the shared push helper's newProcess. Any reflection error it throws
	 * propagates and fails the test.
	 */
	@Before
	public void newProcess() throws ReflectiveOperationException {
		ConferencePushSupport.newProcess();
	}

	/**
	 * The room the screen shows is the first conference in the server store, and tests read and
	 * change it there.
	 */
	private static ConferenceDTO stored() {
		return PbxServer.start().store().data().conferences.get(0);
	}

	private ConferenceActivity openConference() {
		return openConference(store -> {
		});
	}

	/**
	 * The callback given to signIn receives the server store. The caller's change runs after
	 * extension-2 is set available, so a caller can override that.
	 */
	private ConferenceActivity openConference(Consumer<PbxStore> before) {
		// Bob's rows pulse while he is in a call, and Robolectric's idle loop never ends with an endless view
		// animation: in these tests he is in the room but not in a call.
		mMain = ConferencePushSupport.signIn("alice", "alice-pass", store -> {
			store.extension(ExtensionEntityKey.fromString("extension-2")).setState(ExtensionDTO.ExtensionState.AVAILABLE);
			before.accept(store);
		});
		// The row gets its members with the directory's first live update.
		Device.waitFor(() -> ConferencePushSupport.hasRow(mMain, item -> item instanceof ConferenceDTO && ((ConferenceDTO) item).getConferenceMembers() != null));
		ConferencePushSupport.tapRow(mMain, item -> item instanceof ConferenceDTO);
		ConferenceActivity conference = ConferencePushSupport.startNext(ConferenceActivity.class);
		// Both a member's name and an enabled switch are awaited before the screen is handed to a
		// test.
		Device.waitFor(() -> Ui.listTexts(conference).contains("Bob Berg")
				&& conference.findViewById(R.id.conference_switch).isEnabled());
		return conference;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Taps "send invite" and the named way of inviting in the dialog it shows. */
	private static void invite(ConferenceActivity conference, String way) {
		conference.findViewById(R.id.conference_send_invite).performClick();
		// The item is found by its label, so the test does not depend on item order. A missing
		// label gives index -1.
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Arrays.asList(dialog.getItems()).indexOf(way));
	}

	@Test
	public void switchClosesTheRoomOnTheServer() {
		ConferenceActivity conference = openConference();
		assertEquals("Open", text(conference, R.id.conference_open_text));
		conference.findViewById(R.id.conference_switch).performClick();
		// The test waits on the server state, the re-enabled switch and the label together. This
		// makes sure the whole update has landed before the checks below.
		Device.waitFor(() -> stored().getState() == ConferenceDTO.ConferenceState.closed
				&& conference.findViewById(R.id.conference_switch).isEnabled() && "Closed".equals(text(conference, R.id.conference_open_text)));
		assertFalse(((ToggleButton) conference.findViewById(R.id.conference_switch)).isChecked());
		// A closed room offers no call.
		assertFalse(conference.findViewById(R.id.conference_call).isEnabled());
	}

	@Test
	public void failedUpdateRevertsTheSwitch() {
		ConferenceActivity conference = openConference();
		// The room is renamed; once the screen has polled that, the switchboard loses the room, so the update fails.
		stored().setName("Monday meeting");
		// Seeing the new name on screen proves the screen has polled the room since it opened,
		// before the room is removed.
		Device.waitFor(() -> Ui.texts(conference.getWindow().getDecorView()).contains("Monday meeting"));
		PbxServer.start().store().data().conferences.clear();
		conference.findViewById(R.id.conference_switch).performClick();
		Device.waitFor(() -> conference.findViewById(R.id.conference_switch).isEnabled());
		// After the failed update, the switch is checked again and the label still reads Open.
		assertTrue(((ToggleButton) conference.findViewById(R.id.conference_switch)).isChecked());
		assertEquals("Open", text(conference, R.id.conference_open_text));
	}

	@Test
	public void callDialsTheRoomNumberThenThePin() {
		ConferenceActivity conference = openConference();
		// The direct call setting is stored before clicking, so the main screen places an
		// ACTION_CALL.
		PreferenceManager.getDefaultSharedPreferences(conference).edit().putString("tvx-call-settings", "direct").commit();
		conference.findViewById(R.id.conference_call).performClick();
		assertTrue(conference.isFinishing());
		// The conference screen finishes with a result, and the main screen starts the call once
		// it receives that result.
		ConferencePushSupport.returnResult(conference, mMain);
		Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The leading plus of the room number becomes 00. Three commas, which are dialler pauses,
		// separate the number from the PIN 4321.
		assertEquals("004681234590,,,4321", call.getData().getSchemeSpecificPart());
	}

	@Test
	public void inviteBySmsEmailOrCalendarStartsThoseApps() {
		ConferenceActivity conference = openConference();
		invite(conference, "SMS");
		Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("sms", sms.getData().getScheme());
		assertEquals(INVITE, sms.getStringExtra("sms_body"));
		invite(conference, "E-mail");
		// E-mail is offered through a chooser, so the mail intent is read from the chooser's
		// EXTRA_INTENT.
		Intent email = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Invitation to a telephone conference", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(INVITE, email.getStringExtra(Intent.EXTRA_TEXT));
		invite(conference, "Calendar");
		Intent event = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, event.getAction());
		// The calendar event is opened for editing, with the invite as its description.
		assertEquals(INVITE, event.getStringExtra("description"));
	}

	@Test
	public void withoutChatTheInviteOffersNoChat() {
		// With no chat user on extension-1, the invite dialog has no chat item.
		ConferenceActivity conference = openConference(store -> store.extension(ExtensionEntityKey.fromString("extension-1")).setChatUserKey(null));
		conference.findViewById(R.id.conference_send_invite).performClick();
		assertEquals(Arrays.asList("SMS", "E-mail", "Calendar"), Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
	}

	@Test
	public void inviteByChatOpensAChatWithTheInviteWritten() {
		ConferenceActivity conference = openConference();
		int sessions = PbxServer.start().store().data().chatSessions.size();
		invite(conference, "Chat");
		// The user picker dialog needs a moment of idle time to appear before its list is read.
		Device.idle(200);
		ListView users = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_user_list);
		ConferencePushSupport.tapListRow(users, "Carol Carlsson");
		ChatMessageLogActivity chat = ConferencePushSupport.startNext(ChatMessageLogActivity.class);
		assertEquals(INVITE, text(chat, R.id.chat_message_edit_text));
		// Choosing a user creates exactly one new chat session on the server and opens it with the
		// invite already typed.
		assertEquals(sessions + 1, PbxServer.start().store().data().chatSessions.size());
	}
}
