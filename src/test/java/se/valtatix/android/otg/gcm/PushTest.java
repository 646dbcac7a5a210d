/*
 * Robolectric tests that feed push payloads through ConferencePushSupport.deliverPush and check
 * what the app leaves behind: notifications in the shadow NotificationManager, the "Message"
 * broadcast that carries badge counts, and contacts in the phone book. Each push is built by
 * ConferencePushSupport.push from a notice object, the text to show and an optional badge count.
 * ConferencePushSupport.newProcess runs before every test, and the notification-count assertions
 * expect no notifications left over from earlier tests. The helpers title and lastMessageBroadcast
 * read results back and return null when nothing was posted or sent.
 */
package se.valtatix.android.otg.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import se.valtatix.android.otg.activity.StartupActivity;
import se.valtatix.android.otg.utils.Utils;
import se.valtatix.api.internal.tpn.CallContactNotice;
import se.valtatix.api.internal.tpn.CallNotice;
import se.valtatix.api.internal.tpn.ChatMessageReadNotice;
import se.valtatix.api.internal.tpn.ChatNewMessageNotice;
import se.valtatix.api.internal.tpn.LastQueueMemberNotice;
import se.valtatix.api.internal.tpn.MWINotice;
import se.valtatix.api.internal.tpn.MWISharedNotice;
import se.valtatix.api.internal.tpn.ReachableNotice;
import testutil.ConferencePushSupport;
import testutil.MainScreenSupport;
import testutil.Ui;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/**
	 * The Robolectric application; the helpers below inspect its system services and its log of
	 * sent broadcasts.
	 */
	private final Application mApp = RuntimeEnvironment.getApplication();

	@Before
	public void newProcess() throws ReflectiveOperationException {
		ConferencePushSupport.newProcess();
	}

	/**
	 * Shadow of the app's NotificationManager, which records posted notifications by id so tests
	 * can read them back.
	 */
	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/**
	 * Returns the title of the notification posted under id, or null when none is posted, so a
	 * cleared notification can be asserted as null.
	 */
	private String title(int id) {
		Notification n = notifications().getNotification(id);
		return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE);
	}

	/** The latest "Message" broadcast the app sent for its badges. */
	private Intent lastMessageBroadcast() {
		// Scans from the end of the recorded broadcasts so the newest matching one wins; returns
		// null when the app sent none, as unreadablePushShowsNothing expects.
		List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
		for (int i = sent.size() - 1; i >= 0; i--)
			if ("Message".equals(sent.get(i).getAction()))
				return sent.get(i);
		return null;
	}

	@Test
	public void newChatMessageNotifiesAndBroadcastsTheBadge() {
		// The push carries badge count 3, which shows up three ways below: in the plural title, in
		// the Badge extra of the tap intent and in the ChatBadge extra of the broadcast.
		ConferencePushSupport.deliverPush(ConferencePushSupport.push(
				new ChatNewMessageNotice("chatsession-1", "chatuser-2", "chatmessage-9", "Lunch?"), "Bob Berg: Lunch?", 3));
		Notification n = notifications().getNotification(GcmIntentService.NOTIFICATION_CHAT_ID);
		assertEquals("3 new chat messages", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Bob Berg: Lunch?", n.extras.getString(Notification.EXTRA_TEXT));
		// The content intent opens StartupActivity with the message type and the chat session key,
		// so a tap leads to that session.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(StartupActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("chat_newmessage", open.getStringExtra("MessageType"));
		assertEquals("chatsession-1", open.getStringExtra("EntityKey"));
		assertEquals(3, ((GcmIntentService.Badge) open.getSerializableExtra("Badge")).getChatBadge().intValue());
		Intent badge = lastMessageBroadcast();
		assertEquals(3, badge.getIntExtra("ChatBadge", -1));
		assertEquals("3 new chat messages", badge.getStringExtra("MessageType"));
	}

	@Test
	public void messageReadClearsTheChatNotification() {
		ConferencePushSupport.deliverPush(ConferencePushSupport.push(
				new ChatNewMessageNotice("chatsession-1", "chatuser-2", "chatmessage-9", "Lunch?"), "Bob Berg: Lunch?", 1));
		// With a count of 1 the title is the singular form; with a count of 3 it is "3 new chat
		// messages", as in the test above.
		assertEquals("New chat message", title(GcmIntentService.NOTIFICATION_CHAT_ID));
		// A read notice carries no text and no badge count, yet it must still remove the chat
		// notification and send a fresh badge broadcast.
		ConferencePushSupport.deliverPush(ConferencePushSupport.push(
				new ChatMessageReadNotice("chatsession-1", new Date(), "chatmessage-9", "chatuser-1"), null, null));
		assertNull(notifications().getNotification(GcmIntentService.NOTIFICATION_CHAT_ID));
		assertNotNull(lastMessageBroadcast());
	}

	@Test
	public void eachOtherKindPostsItsOwnNotification() {
		// With this preference at 0, the CallContactNotice below posts the Incoming call
		// notification and, as callersPushWithParOffLeavesThePhoneBook checks, writes no contact.
		Utils.getMultiProcessSharedPreferences(mApp).edit().putLong("tvx-par-settings", 0).commit();
		ConferencePushSupport.deliverPush(ConferencePushSupport.push(new CallNotice("+46405550010", new Date()), "Missed call from +46405550010", null));
		ConferencePushSupport.deliverPush(ConferencePushSupport.push(new CallContactNotice("Eva", "Ek", "Ek AB", "+46405550011"), "Eva Ek, Ek AB", null));
		ConferencePushSupport.deliverPush(ConferencePushSupport.push(new MWINotice(2, "+46405550012"), "2 new voice messages", null));
		ConferencePushSupport.deliverPush(ConferencePushSupport.push(new MWISharedNotice(1, "+46405550013"), "Sales voicemail", null));
		ConferencePushSupport.deliverPush(ConferencePushSupport.push(new ReachableNotice("extension-3", "+4681234503", null), "Carol Carlsson is available", null));
		ConferencePushSupport.deliverPush(ConferencePushSupport.push(new LastQueueMemberNotice("extension-1", "queue-1", "Support"), "Support", null));
		assertEquals("Missed call", title(GcmIntentService.NOTIFICATION_MISSED_CALL_ID));
		assertEquals("Incoming call", title(GcmIntentService.NOTIFICATION_CALL_ID));
		assertEquals("New voice message", title(GcmIntentService.NOTIFICATION_VM_ID));
		assertEquals("New voice message in a shared voicemail", title(GcmIntentService.NOTIFICATION_VM_SHARED_ID));
		assertEquals("A colleague is now available", title(GcmIntentService.NOTIFICATION_REACHABLE_ID));
		assertEquals("extension-3", shadowOf(notifications().getNotification(GcmIntentService.NOTIFICATION_REACHABLE_ID).contentIntent)
				.getSavedIntent().getStringExtra("EntityKey"));
		// The queue notice has no fixed id; it takes its id from
		// GcmIntentService.notificationCounter, which after posting is one past the id used.
		assertEquals("You are the last member logged in to a queue", title(GcmIntentService.notificationCounter - 1));
		// Six pushes give six notifications, so no two kinds share an id.
		assertEquals(6, notifications().size());
	}

	@Test
	public void unreadablePushShowsNothing() {
		// A raw bundle that ConferencePushSupport.push did not build; the service must drop it
		// without posting a notification or sending a badge broadcast.
		Bundle extras = new Bundle();
		extras.putString("Data", "{\"type\":\"voicemail\"}");
		ConferencePushSupport.deliverPush(extras);
		assertEquals(0, notifications().size());
		assertNull(lastMessageBroadcast());
	}

	@Test
	public void callersPushWritesTheCallerIntoThePhoneBook() {
		Ui.signIn("alice", "alice-pass");
		ConferencePushSupport.deliverPush(ConferencePushSupport.push(new CallContactNotice("Eva", "Ek", "Ek AB", "+46405550011"), "Eva Ek, Ek AB", null));
		// The caller's first and last name become the saved contact name for the number.
		assertEquals("Eva Ek", MainScreenSupport.savedContactName("+46405550011"));
		// The same caller again adds no second contact.
		ConferencePushSupport.deliverPush(ConferencePushSupport.push(new CallContactNotice("Eva", "Ek", "Ek AB", "+46405550011"), "Eva Ek, Ek AB", null));
		// phoneBook returns a Cursor that try-with-resources closes; exactly one row means the
		// second push matched the existing contact instead of adding another.
		try (Cursor phone = MainScreenSupport.phoneBook("+46405550011")) {
			assertEquals(1, phone.getCount());
		}
	}

	@Test
	public void callersPushWithParOffLeavesThePhoneBook() {
		Ui.signIn("alice", "alice-pass");
		// Same preference as in eachOtherKindPostsItsOwnNotification; at 0 the caller push only
		// posts a notification.
		Utils.getMultiProcessSharedPreferences(mApp).edit().putLong("tvx-par-settings", 0).commit();
		ConferencePushSupport.deliverPush(ConferencePushSupport.push(new CallContactNotice("Eva", "Ek", "Ek AB", "+46405550011"), "Eva Ek, Ek AB", null));
		assertEquals("Incoming call", title(GcmIntentService.NOTIFICATION_CALL_ID));
		try (Cursor phone = MainScreenSupport.phoneBook("+46405550011")) {
			assertEquals(0, phone.getCount());
		}
	}
}
