/*
 * Robolectric tests of chat sessions, driven through the chat list, the chat screen's action bar
 * and the edit dialog, and checked against the server's sessions through the ChatSupport helpers.
 * Two sessions exist at the start: chatsession-1, a one-to-one chat of alice and bob, and
 * chatsession-2, the Sales team group. The tests cover creating one-to-one and group chats,
 * refusal with no member or a failed server call, naming a one-to-one chat into a group, renaming,
 * uninviting and inviting as owner, adding a member to a one-to-one chat, a non-owner's limits,
 * and deleting a group.
 */
package se.valtatix.android.otg.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static testutil.ChatSupport.*;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import se.valtatix.android.otg.R;
import se.valtatix.api.internal.dto.ChatSessionDTO;
import se.valtatix.api.internal.entity.ExtensionEntityKey;
import stubs.host.Device;
import stubs.server.PbxServer;

@RunWith(RobolectricTestRunner.class)
public class ChatGroupTest {

	/**
	 * Reads the session the chat screen was opened with from its intent extra, then looks it up
	 * again by key string so assertions see the server's current state.
	 */
	private static ChatSessionDTO opened(ChatMessageLogActivity chat) {
		return session(((ChatSessionDTO) chat.getIntent().getSerializableExtra(ChatMessageLogActivity.EXTRA_DATA)).getKey().toString());
	}

	@Test
	public void newOneToOneAndGroupChatsAreCreatedAndOpened() {
		MainActivity main = signIn("alice");
		openChats(main);
		main.findViewById(R.id.chat_new_session).performClick();
		Dialog edit = latestDialog();
		edit.findViewById(R.id.chat_add_member).performClick();
		pickUser("Carol Carlsson");
		assertEquals(List.of("Carol Carlsson"), names(edit.findViewById(R.id.chat_member_list)));
		edit.findViewById(R.id.dialog_chat_ok).performClick();
		ChatSessionDTO oneToOne = opened(Device.until(ChatMessageLogActivity.class));
		// One picked member gives a one-to-one chat between the signed-in user, chatuser-1, and
		// that member, chatuser-3.
		assertFalse(oneToOne.getIsChatRoom());
		assertEquals(Set.of("chatuser-1", "chatuser-3"), Set.copyOf(members(oneToOne)));

		main.findViewById(R.id.chat_new_session).performClick();
		Dialog group = latestDialog();
		group.findViewById(R.id.chat_add_member).performClick();
		pickUser("Bob Berg");
		group.findViewById(R.id.chat_add_member).performClick();
		pickUser("Carol Carlsson");
		group.findViewById(R.id.dialog_chat_ok).performClick();
		ChatSessionDTO created = opened(Device.until(ChatMessageLogActivity.class));
		assertEquals(Set.of("chatuser-1", "chatuser-2", "chatuser-3"), Set.copyOf(members(created)));
		// Two new sessions on top of the two present at the start make four.
		assertEquals(4, sessions().size());
	}

	@Test
	public void aNewChatNeedsAMemberAndTheServersConsent() {
		MainActivity main = signIn("alice");
		openChats(main);
		main.findViewById(R.id.chat_new_session).performClick();
		Dialog edit = latestDialog();
		// Confirming with no member only shows a toast and creates no session.
		edit.findViewById(R.id.dialog_chat_ok).performClick();
		assertEquals(main.getString(R.string.chat_no_users_selected_error), ShadowToast.getTextOfLatestToast());

		// Carol has lost her chat on the switchboard by the time the chat is asked for.
		edit.findViewById(R.id.chat_add_member).performClick();
		pickUser("Carol Carlsson");
		// Clearing extension 3's chat user key after Carol was picked makes the create request
		// fail.
		PbxServer.start().store().extension(new ExtensionEntityKey(3)).setChatUserKey(null);
		edit.findViewById(R.id.dialog_chat_ok).performClick();
		Device.waitFor(() -> main.getString(R.string.chat_create_session_error).equals(ShadowToast.getTextOfLatestToast()));
		// Still only the two sessions present at the start.
		assertEquals(2, sessions().size());
	}

	@Test
	public void namingAOneToOneChatMakesAGroupAndTheOwnerRenamesAGroup() {
		MainActivity main = signIn("alice");
		ChatMessageLogActivity chat = openChat(main, "Lunch at 12?");
		TextView title = (TextView) actionBar(chat, R.id.actionbar_lvl2_text);
		// A one-to-one chat shows a create-group prompt as its title instead of a name.
		assertEquals(chat.getString(R.string.chat_create_group), title.getText().toString());
		title.performClick();
		typeAndConfirm("Lunch crew");
		Device.waitFor(() -> sessions().size() == 3);
		// Naming creates a third session rather than renaming chatsession-1; it is taken as the
		// last in the list.
		ChatSessionDTO room = sessions().get(2);
		assertTrue(room.getIsChatRoom());
		assertEquals("Lunch crew", room.getDescription());
		assertEquals("chatuser-1", room.getOwner().getKey().toString());
		// The new group keeps the one-to-one chat's two members, with the signed-in user as owner.
		assertEquals(Set.of("chatuser-1", "chatuser-2"), Set.copyOf(members(room)));
		Device.waitFor(() -> title.getText().toString().equals("Lunch crew"));

		ChatMessageLogActivity sales = openChat(main, "Sales team");
		TextView salesTitle = (TextView) actionBar(sales, R.id.actionbar_lvl2_text);
		assertEquals("Sales team", salesTitle.getText().toString());
		salesTitle.performClick();
		typeAndConfirm("Sales and support");
		// Renaming a group changes chatsession-2's description in place, so the session count
		// stays three.
		Device.waitFor(() -> "Sales and support".equals(session("chatsession-2").getDescription()));
		Device.waitFor(() -> salesTitle.getText().toString().equals("Sales and support"));
		assertEquals(3, sessions().size());
		// The renamed group's members can still be edited.
		actionBar(sales, R.id.edit_press_area).performClick();
		// The dialog lists the group's members other than the signed-in user: two of the three.
		assertEquals(2, latestDialog().<ListView>findViewById(R.id.chat_member_list).getAdapter().getCount());
	}

	@Test
	public void theOwnerUninvitesAndInvitesGroupMembers() {
		MainActivity main = signIn("alice");
		ChatMessageLogActivity chat = openChat(main, "Sales team");
		actionBar(chat, R.id.edit_press_area).performClick();
		Dialog edit = latestDialog();
		ListView members = edit.findViewById(R.id.chat_member_list);
		assertEquals(2, members.getAdapter().getCount());
		// Tapping a row's icon removes that member from the dialog list at once; the server
		// changes only after confirming.
		tapRowIcon(members, "Carol Carlsson");
		assertEquals(1, members.getAdapter().getCount());
		edit.findViewById(R.id.dialog_chat_ok).performClick();
		// The server's member list drops from three to two, leaving alice and bob.
		Device.waitFor(() -> members(session("chatsession-2")).size() == 2);
		assertEquals(List.of("chatuser-1", "chatuser-2"), members(session("chatsession-2")));
		// The screen goes on showing the group's conversation.
		Device.waitFor(() -> messageList(chat).getAdapter().getCount() == 1);
		// The group's one message is still listed after the change.
		assertTrue(rows(messageList(chat)).get(0).contains("Sales meeting moved to Friday"));

		actionBar(chat, R.id.edit_press_area).performClick();
		Dialog again = latestDialog();
		again.findViewById(R.id.chat_add_member).performClick();
		pickUser("Carol Carlsson");
		again.findViewById(R.id.dialog_chat_ok).performClick();
		Device.waitFor(() -> members(session("chatsession-2")).size() == 3);
		// Re-inviting Carol brings the group back to three members without creating a session.
		assertEquals(2, sessions().size());
	}

	@Test
	public void addingAMemberToAOneToOneChatStartsANewChat() {
		MainActivity main = signIn("alice");
		ChatMessageLogActivity chat = openChat(main, "Lunch at 12?");
		actionBar(chat, R.id.edit_press_area).performClick();
		Dialog edit = latestDialog();
		// The dialog of a one-to-one chat lists only the other party.
		assertEquals(List.of("Bob Berg"), names(edit.findViewById(R.id.chat_member_list)));
		edit.findViewById(R.id.chat_add_member).performClick();
		pickUser("Carol Carlsson");
		edit.findViewById(R.id.dialog_chat_ok).performClick();
		// Adding a member makes a new session that is not a chat room and holds all three, while
		// chatsession-1 keeps its two members.
		Device.waitFor(() -> sessions().size() == 3);
		ChatSessionDTO created = sessions().get(2);
		assertFalse(created.getIsChatRoom());
		assertEquals(Set.of("chatuser-1", "chatuser-2", "chatuser-3"), Set.copyOf(members(created)));
		assertEquals(Set.of("chatuser-1", "chatuser-2"), Set.copyOf(members(session("chatsession-1"))));
		// The screen now shows the new chat: it has no messages yet.
		Device.waitFor(() -> messageList(chat).getAdapter().getCount() == 0);
	}

	@Test
	public void aMemberWhoIsNotTheOwnerCanNeitherRenameNorEditTheGroup() {
		MainActivity main = signIn("bob");
		ChatMessageLogActivity chat = openChat(main, "Sales team");
		Dialog before = ShadowDialog.getLatestDialog();
		// For a non-owner the title click opens nothing: after a short idle the latest dialog is
		// still the one from before.
		actionBar(chat, R.id.actionbar_lvl2_text).performClick();
		Device.idle(200);
		assertEquals(before, ShadowDialog.getLatestDialog());
		actionBar(chat, R.id.edit_press_area).performClick();
		Dialog edit = latestDialog();
		// The non-owner still sees the other members but has no add, confirm or delete controls.
		assertEquals(List.of("Alice Andersson", "Carol Carlsson"), names(edit.findViewById(R.id.chat_member_list)));
		assertEquals(View.GONE, edit.findViewById(R.id.chat_add_member).getVisibility());
		assertEquals(View.GONE, edit.findViewById(R.id.dialog_chat_ok).getVisibility());
		assertEquals(View.GONE, edit.findViewById(R.id.dialog_chat_delete_button).getVisibility());
	}

	@Test
	public void theOwnerDeletesAGroupChatAndItsScreenCloses() {
		MainActivity main = signIn("alice");
		ChatMessageLogActivity chat = openChat(main, "Sales team");
		actionBar(chat, R.id.edit_press_area).performClick();
		latestDialog().findViewById(R.id.dialog_chat_delete_button).performClick();
		// Deleting finishes the chat screen and removes chatsession-2, leaving one session.
		Device.waitFor(chat::isFinishing);
		assertNull(session("chatsession-2"));
		assertEquals(1, sessions().size());
	}

	/**
	 * Takes each row's first text as the name and sorts the names, so comparisons do not depend on
	 * list order.
	 */
	private static List<String> names(ListView list) {
		List<String> names = new java.util.ArrayList<>();
		for (List<String> row : rows(list))
			names.add(row.get(0));
		java.util.Collections.sort(names);
		return names;
	}
}
