package testutil;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

import se.valtatix.android.otg.R;
import se.valtatix.android.otg.activity.ChatMessageLogActivity;
import se.valtatix.android.otg.activity.MainActivity;
import se.valtatix.api.internal.dto.ChatMessageDTO;
import se.valtatix.api.internal.dto.ChatSessionDTO;
import stubs.host.Device;
import stubs.server.PbxServer;

/** Helpers for the chat tests: the Chat tab, its sessions, the conversation screen and its dialogs. */
public final class ChatSupport {
	private ChatSupport() {
	}

	/** Signs in from the launcher (user's password is user + "-pass") and waits for the chat sessions. */
	public static MainActivity signIn(String user) {
		Device.boot();
		Device.launch();
		Activity auth = Device.next();
		Device.waitFor(() -> auth.findViewById(R.id.login_button).isEnabled());
		// The password follows the seed's rule: the user name plus "-pass".
		AccountSupport.typeAndSignIn(auth, user, user + "-pass");
		MainActivity main = Device.until(MainActivity.class);
		// The main screen appears before the chat sessions are loaded, so the wait is on the data
		// cache, not the screen.
		Device.waitFor(() -> MainActivity.getServices().getDataService().getCache().getChatSessions() != null);
		return main;
	}

	/** The unread count on the Chat tab. */
	public static TextView badge(MainActivity main) {
		// The Chat tab is the fourth tab, index 3.
		return ((TabLayout) main.findViewById(R.id.sliding_tabs)).getTabAt(3).getCustomView().findViewById(R.id.chat_notification);
	}

	/** Taps the Chat tab and returns its list of sessions once it shows them. */
	public static ListView openChats(MainActivity main) {
		((View) ((TabLayout) main.findViewById(R.id.sliding_tabs)).getTabAt(3).getCustomView().getParent()).performClick();
		ListView list = main.findViewById(R.id.chat_viewpager).findViewById(R.id.fragment_valtatix_list);
		// Waits for at least one session row, so a user with no sessions is never a match here.
		Device.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		return list;
	}

	/** The texts of each row of a list. */
	public static List<List<String>> rows(ListView list) {
		List<List<String>> rows = new ArrayList<>();
		Adapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			rows.add(Ui.texts(adapter.getView(i, null, list)));
		return rows;
	}

	/** Taps the first row showing the text. */
	public static void tapRow(ListView list, String text) {
		List<List<String>> rows = rows(list);
		for (int i = 0; i < rows.size(); i++)
			if (rows.get(i).contains(text)) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
				return;
			}
		throw new AssertionError("No row " + text + " in " + rows);
	}

	/** Taps the icon at the right of the first row showing the text. */
	public static void tapRowIcon(ListView list, String text) {
		Adapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			if (Ui.texts(row).contains(text)) {
				// Clicks the icon itself, not the row, so the icon's own listener runs instead of
				// the list's item click.
				row.findViewById(android.R.id.icon1).performClick();
				return;
			}
		}
		throw new AssertionError("No row " + text + " in " + rows(list));
	}

	/** The view with the id in the custom action bar of the conversation screen. */
	public static View actionBar(ChatMessageLogActivity chat, int id) {
		return chat.getSupportActionBar().getCustomView().findViewById(id);
	}

	/** From the Chat tab, opens the session whose row shows the text, and waits for its messages. */
	public static ChatMessageLogActivity openChat(MainActivity main, String text) {
		tapRow(openChats(main), text);
		return awaitChat();
	}

	/** Follows the app to the conversation screen it opens and waits for its messages. */
	public static ChatMessageLogActivity awaitChat() {
		ChatMessageLogActivity chat = Device.until(ChatMessageLogActivity.class);
		// The condition stays false for a session without messages.
		Device.waitFor(() -> messageList(chat).getAdapter().getCount() > 0);
		return chat;
	}

	public static ListView messageList(Activity chat) {
		return chat.findViewById(R.id.chat_list);
	}

	/** The messages the server holds for a session, oldest first. */
	public static List<ChatMessageDTO> messages(String session) {
		return PbxServer.start().store().data().chatMessages.get(session);
	}

	/** The sessions the server holds. */
	public static List<ChatSessionDTO> sessions() {
		return PbxServer.start().store().data().chatSessions;
	}

	/** The session the server holds under a key, or null. */
	public static ChatSessionDTO session(String key) {
		for (ChatSessionDTO s : PbxServer.start().store().data().chatSessions)
			if (s.getKey().toString().equals(key))
				return s;
		return null;
	}

	/** The chat user keys of a session's members, as the server holds them. */
	public static List<String> members(ChatSessionDTO session) {
		List<String> keys = new ArrayList<>();
		session.getMembers().forEach(m -> keys.add(m.getKey().toString()));
		return keys;
	}

	/** Drags down on a view and lets go, as a person pulls to refresh. */
	public static void pull(View view) {
		long t = SystemClock.uptimeMillis();
		// Down at y 5, then eight moves from y 50 to 400 in steps of 50, each at t plus its y in
		// milliseconds, then up at t + 500.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 5, 0));
		for (int y = 50; y <= 400; y += 50)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 50, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 50, 400, 0));
	}

	/** The dialog shown last, once it is showing. */
	public static Dialog latestDialog() {
		// The latest dialog may be one dismissed earlier, so it must also be showing.
		Device.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	/** In the user picker shown last, taps the user whose row shows the text. */
	public static void pickUser(String text) {
		// The picker's list is tapped the same way as any other list.
		ConferencePushSupport.tapListRow(latestDialog().findViewById(R.id.dialog_user_list), text);
	}

	/** Types into the text field of the alert shown last and presses its OK button. */
	public static void typeAndConfirm(String text) {
		android.app.AlertDialog alert = (android.app.AlertDialog) latestDialog();
		// The first text field in the alert's views is the one typed into.
		EditText input = Ui.find(alert.getWindow().getDecorView(), EditText.class);
		input.setText(text);
		alert.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
	}
}
