/*
 * Robolectric tests drive the chat screens the way a user would and check both the views and the
 * stub server's store. Each test signs in through the shared chat helpers and opens the chat list
 * or a conversation. It then changes the server's seeded sessions or messages directly, or touches
 * views, and polls with Device.waitFor until the screen or the store reflects the change. Results
 * arrive some time after each action, which is why the tests poll. The tests cover unread badges
 * and search, paging of older history, sending, drafts kept per chat, server failures, and
 * attachments sent and received.
 */
package se.valtatix.android.otg.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.ChatSupport.*;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import se.valtatix.android.otg.R;
import se.valtatix.api.internal.dto.AttachmentDTO;
import se.valtatix.api.internal.dto.ChatMessageDTO;
import se.valtatix.api.internal.dto.ChatSessionDTO;
import se.valtatix.api.internal.entity.ChatMessageEntityKey;
import stubs.host.Device;
import stubs.server.PbxServer;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	@Test
	public void chatListShowsUnreadCountsSearchesAndOpeningLowersTheBadge() {
		MainActivity main = signIn("alice");
		ListView list = openChats(main);
		// The seed holds two conversations with one unread message each, so the badge waits for 2.
		// Opening one of them below drops it to 1.
		Device.waitFor(() -> "2".equals(badge(main).getText().toString()));
		List<List<String>> rows = rows(list);
		assertEquals(2, rows.size());
		// Each row is the list of texts shown in that row, so containsAll checks the latest
		// message and the unread count without depending on their order.
		assertTrue(rows.toString(), rows.get(0).containsAll(List.of("Lunch at 12?", "1")));
		assertTrue(rows.toString(), rows.get(1).containsAll(List.of("Sales team", "Sales meeting moved to Friday", "1")));

		// The search field sits inside the chat pager under the platform text1 id. The lower-case
		// query "sales" still matches "Sales team", so filtering ignores case.
		EditText search = main.findViewById(R.id.chat_viewpager).findViewById(android.R.id.text1);
		search.setText("sales");
		Device.waitFor(() -> list.getAdapter().getCount() == 1);
		assertTrue(rows(list).get(0).contains("Sales team"));
		// Clearing the query must bring back both conversations.
		search.setText("");
		Device.waitFor(() -> list.getAdapter().getCount() == 2);

		// The badge is checked right after the tap, with no wait, so the count must already have
		// dropped by the time opening the row returns.
		tapRow(list, "Lunch at 12?");
		assertEquals("1", badge(main).getText().toString());
		// The opened conversation receives its session DTO as a serializable extra, and the key
		// identifies which session was tapped.
		ChatMessageLogActivity chat = Device.until(ChatMessageLogActivity.class);
		assertEquals("chatsession-1", ((ChatSessionDTO) chat.getIntent().getSerializableExtra(ChatMessageLogActivity.EXTRA_DATA)).getKey().toString());
	}

	@Test
	public void readingAConversationMarksItReadAndPullingFetchesOlderHistory() {
		MainActivity main = signIn("alice");
		// 22 older messages before the seed's three: the first fetch gives the latest 20.
		List<ChatMessageDTO> log = messages("chatsession-1");
		// Each message i is inserted at index i-1, which keeps the log in send order ahead of the
		// seed. Message i is sent 23-i minutes before the first seed message, so Old 1 is 22
		// minutes earlier and Old 22 is one minute earlier.
		for (int i = 1; i <= 22; i++) {
			ChatMessageDTO m = new ChatMessageDTO();
			m.setKey(new ChatMessageEntityKey(900 + i));
			m.setMessage("Old " + i);
			m.setFrom(log.get(0).getFrom());
			m.setSent(new Date(log.get(0).getSent().getTime() - 60000L * (23 - i)));
			log.add(i - 1, m);
		}
		ChatMessageLogActivity chat = openChat(main, "Lunch at 12?");
		ListView list = messageList(chat);
		// The log now holds 25 messages. The latest 20 run from index 5, which is Old 6, to index
		// 24, the newest seed message.
		assertEquals(20, list.getAdapter().getCount());
		assertTrue(rows(list).get(0).contains("Old 6"));
		assertTrue(rows(list).get(19).contains("Lunch at 12?"));
		// Showing the conversation marks its newest message, at index 24, as read by the signed-in
		// user's chat user on the server.
		Device.waitFor(() -> PbxServer.start().store().readBy(log.get(24)).contains("chatuser-1"));

		// Pulling the swipe container fetches the five older messages. They are prepended, so the
		// oldest comes first and the count reaches 25.
		pull(chat.findViewById(R.id.swipe_container));
		Device.waitFor(() -> list.getAdapter().getCount() == 25);
		assertTrue(rows(list).get(0).contains("Old 1"));
		assertTrue(rows(list).get(24).contains("Lunch at 12?"));

		// Bob writes again and the push about it reaches the open conversation.
		ChatMessageDTO next = new ChatMessageDTO();
		next.setKey(new ChatMessageEntityKey(960));
		next.setMessage("See you there");
		next.setFrom(log.get(24).getFrom());
		next.setSent(new Date());
		log.add(next);
		// The broadcast carries the new-chat-message type. The open conversation reacts by
		// fetching again and appends the new message as row 26.
		chat.sendBroadcast(new Intent("Message").putExtra("MessageType", chat.getString(R.string.gcm_new_chat_message)));
		Device.waitFor(() -> list.getAdapter().getCount() == 26);
		assertTrue(rows(list).get(25).contains("See you there"));
	}

	@Test
	public void sendingAMessageStoresItOnTheServer() {
		MainActivity main = signIn("alice");
		ChatMessageLogActivity chat = openChat(main, "Lunch at 12?");
		((EditText) chat.findViewById(R.id.chat_message_edit_text)).setText("On my way");
		chat.findViewById(R.id.chat_message_send_button).performClick();
		// The seed has three messages, so a fourth one in the server log is the sent one. Its
		// sender key shows it was sent as the signed-in user.
		Device.waitFor(() -> messages("chatsession-1").size() == 4);
		ChatMessageDTO sent = messages("chatsession-1").get(3);
		assertEquals("On my way", sent.getMessage());
		assertEquals("chatuser-1", sent.getFrom().getKey().toString());
		// The input is expected to empty once sending completes, so the test polls for it rather
		// than asserting at once.
		Device.waitFor(() -> ((EditText) chat.findViewById(R.id.chat_message_edit_text)).getText().length() == 0);
	}

	@Test
	public void anUnsentDraftIsKeptForItsOwnChat() {
		MainActivity main = signIn("alice");
		tapRow(openChats(main), "Lunch at 12?");
		// The conversation is built from the next started intent with its own controller, rather
		// than through the shared helper. This lets the test drive its lifecycle all the way to
		// destruction after typing.
		ActivityController<ChatMessageLogActivity> lunch = Robolectric.buildActivity(ChatMessageLogActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		Device.waitFor(() -> messageList(lunch.get()).getAdapter().getCount() == 3);
		((EditText) lunch.get().findViewById(R.id.chat_message_edit_text)).setText("Half a thought");
		// The screen is destroyed with unsent text in it. The draft must survive for this chat,
		// and the other chat opened next must not inherit it.
		lunch.pause().stop().destroy();

		ChatMessageLogActivity sales = openChat(main, "Sales team");
		assertEquals("", ((EditText) sales.findViewById(R.id.chat_message_edit_text)).getText().toString());
		ChatMessageLogActivity again = openChat(main, "Lunch at 12?");
		assertEquals("Half a thought", ((EditText) again.findViewById(R.id.chat_message_edit_text)).getText().toString());
	}

	@Test
	public void whenTheServerFailsSendingAndFetchingHistoryShowTheirFailure() {
		MainActivity main = signIn("alice");
		ChatMessageLogActivity chat = openChat(main, "Lunch at 12?");
		// Removing the session from the server's store makes both the send and the history fetch
		// fail for this conversation.
		sessions().remove(session("chatsession-1"));
		((EditText) chat.findViewById(R.id.chat_message_edit_text)).setText("On my way");
		chat.findViewById(R.id.chat_message_send_button).performClick();
		Device.waitFor(() -> chat.getString(R.string.failed_sending_chat_message).equals(ShadowToast.getTextOfLatestToast()));
		// The failed send leaves the server log at its three seeded messages.
		assertEquals(3, messages("chatsession-1").size());

		pull(chat.findViewById(R.id.swipe_container));
		Device.waitFor(() -> chat.getString(R.string.failed_to_fetch_chat_history).equals(ShadowToast.getTextOfLatestToast()));
		// The failed fetch leaves the three shown rows as they were.
		assertEquals(3, messageList(chat).getAdapter().getCount());
	}

	@Test
	public void sendingAnImageFromTheGalleryUploadsItWithTheMessage() throws Exception {
		MainActivity main = signIn("alice");
		ChatMessageLogActivity chat = openChat(main, "Lunch at 12?");
		chat.findViewById(R.id.chat_message_attachment_button).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// The attachment button opens a popup menu. Its first item picks from the gallery by
		// starting an ACTION_PICK activity for a result.
		assertEquals("From gallery", popup.getMenu().getItem(0).getTitle().toString());
		popup.getMenu().performIdentifierAction(popup.getMenu().getItem(0).getItemId(), 0);
		Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());

		// The gallery hands back a picture of the phone's media store.
		Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.BLUE);
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "table.png");
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		// The picture is registered as a media store row named table.png. The shadow content
		// resolver serves its PNG bytes for that URI, so the activity can read the image back.
		Uri uri = chat.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.PNG, 100, png);
		shadowOf(chat.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
		// Delivering RESULT_OK with the media URI to the pick request completes the gallery step.
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		// The upload is awaited before sending: the test waits for one stored attachment and an
		// enabled send button together.
		Device.waitFor(() -> PbxServer.start().store().data().attachments.size() == 1 && chat.findViewById(R.id.chat_message_send_button).isEnabled());

		((EditText) chat.findViewById(R.id.chat_message_edit_text)).setText("Our table");
		chat.findViewById(R.id.chat_message_send_button).performClick();
		Device.waitFor(() -> messages("chatsession-1").size() == 4);
		ChatMessageDTO sent = messages("chatsession-1").get(3);
		assertEquals("Our table", sent.getMessage());
		// The sent message refers to the upload by uuid. Decoding the stored bytes into a
		// 40-pixel-wide bitmap shows the picture arrived whole, and the file name keeps its png
		// extension.
		byte[] stored = PbxServer.start().store().data().attachments.get(sent.getAttachment().getUuid());
		Bitmap uploaded = BitmapFactory.decodeByteArray(stored, 0, stored.length);
		assertEquals(40, uploaded.getWidth());
		assertTrue(sent.getAttachment().getFileName().endsWith(".png"));
	}

	@Test
	public void aDownloadedAttachmentIsSavedAndOpenedInAViewer() throws Exception {
		MainActivity main = signIn("alice");
		byte[] pdf = "%PDF-1.4 menu".getBytes("UTF-8");
		AttachmentDTO attachment = new AttachmentDTO();
		attachment.setUuid("a1b2");
		attachment.setFileName("menu.pdf");
		attachment.setFileSize(pdf.length);
		// The PDF bytes are stored under uuid a1b2. A message referring to them is appended after
		// the three seeded ones, so its row is at index 3.
		PbxServer.start().store().data().attachments.put("a1b2", pdf);
		ChatMessageDTO message = new ChatMessageDTO();
		message.setKey(new ChatMessageEntityKey(950));
		message.setMessage("The menu");
		message.setFrom(messages("chatsession-1").get(0).getFrom());
		message.setSent(new Date());
		message.setAttachment(attachment);
		messages("chatsession-1").add(message);
		// A PDF viewer on the phone.
		ComponentName viewer = new ComponentName("org.example.pdf", "org.example.pdf.View");
		IntentFilter viewsPdf = new IntentFilter(Intent.ACTION_VIEW);
		viewsPdf.addCategory(Intent.CATEGORY_DEFAULT);
		viewsPdf.addDataType("application/pdf");
		viewsPdf.addDataScheme("file");
		// A viewer package with an ACTION_VIEW filter for application/pdf over file URIs is
		// registered, so that opening the saved file resolves to an activity.
		PackageInfo app = new PackageInfo();
		app.packageName = viewer.getPackageName();
		app.applicationInfo = new ApplicationInfo();
		app.applicationInfo.packageName = viewer.getPackageName();
		shadowOf(main.getPackageManager()).installPackage(app);
		shadowOf(main.getPackageManager()).addActivityIfNotPresent(viewer);
		shadowOf(main.getPackageManager()).addIntentFilterForActivity(viewer, viewsPdf);

		ChatMessageLogActivity chat = openChat(main, "Bob B");
		ListView list = messageList(chat);
		// Rows are built fresh with getView each time, so the test sees the row's current state
		// after the download.
		View row = list.getAdapter().getView(3, null, list);
		TextView download = row.findViewById(R.id.attachmenttext);
		// Before the download, the text starts with the file name followed by an opening
		// parenthesis.
		assertTrue(download.getText().toString(), download.getText().toString().startsWith("menu.pdf("));
		download.performClick();
		// Once the download completes, the same row offers to open the file.
		Device.waitFor(() -> ((TextView) list.getAdapter().getView(3, null, list).findViewById(R.id.attachmenttext)).getText().toString().equals("Open menu.pdf"));
		list.getAdapter().getView(3, null, list).findViewById(R.id.attachmenttext).performClick();
		Intent view = shadowOf(chat).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		// The saved file's name is the uuid followed by the attachment's file name. Reading the
		// file back gives the bytes stored on the server.
		assertTrue(view.getData().getPath().endsWith("/valtatix/a1b2menu.pdf"));
		assertEquals("%PDF-1.4 menu", new String(java.nio.file.Files.readAllBytes(new java.io.File(view.getData().getPath()).toPath()), "UTF-8"));
	}
}
