/*
 * Robolectric tests of the member list of a switchboard queue: logging members in and out, adding
 * members through the user picker and removing them with a long-press action mode. Each test opens
 * the queue through QueueTest, reaches the member list from the queue's settings list, acts in the
 * UI and then checks both the server's stored queue and the rows the list shows. Navigation
 * between activities runs through QueueSupport: the Intent left in opened after each open is later
 * handed to answer with the parent and the child activity. The static helpers are shared with
 * other tests in this package.
 */
package se.valtatix.android.otg.activity.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testutil.QueueSupport.answer;
import static testutil.QueueSupport.open;
import static testutil.QueueSupport.opened;
import static testutil.QueueSupport.tapRow;

import android.content.Intent;
import android.provider.ContactsContract;
import android.view.ActionMode;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.ToggleButton;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import se.valtatix.android.otg.R;
import se.valtatix.android.otg.activity.MainActivity;
import se.valtatix.android.otg.activity.SelectUserActivity;
import se.valtatix.api.internal.dto.QueueMemberDTO;
import stubs.host.Device;
import stubs.host.HostContactsProvider;
import testutil.Ui;

/**
 * The test class installs the contacts provider before every test so the lists can look numbers up
 * in the phone book.
 */
@RunWith(RobolectricTestRunner.class)
public class QueueMembersTest {

	/** The device's phone book, which the main screen's lists look numbers up in. */
	@Before
	public void phoneBook() {
		Robolectric.setupContentProvider(HostContactsProvider.class, ContactsContract.AUTHORITY);
	}

	static QueueMemberListActivity openMembers() {
		return openMembers(QueueTest.openQueue());
	}

	static QueueMemberListActivity openMembers(QueueInfoActivity info) {
		// Row 0 of the queue's settings list opens the member list; the wait for Bob's name makes
		// sure the members have loaded before a caller touches the rows.
		tapRow(info, R.id.activity_queue_info_settings_list, 0);
		QueueMemberListActivity members = open(info, QueueMemberListActivity.class);
		Device.waitFor(() -> Ui.listTexts(members).contains("Bob Berg"));
		return members;
	}

	/** The switchboard's members of the queue: first name and whether logged in. */
	static List<String> storedMembers() {
		List<String> out = new ArrayList<>();
		// Each entry has the form "extension-2 in" or "extension-1 out", keyed by the member's
		// extension key, in the server's order, so tests can compare the whole list as a string.
		for (QueueMemberDTO m : QueueTest.stored().getQueueMembers())
			out.add(m.getExtensionKey() + (m.getLoggedIn() ? " in" : " out"));
		return out;
	}

	/** Flat list position of the member row with the given first name. */
	static int row(QueueMemberListActivity members, String firstName) {
		// Child views are rendered through the adapter with a null convertView and searched for
		// the name; the first child that matches wins. The packed position is turned into a flat
		// position, which counts group header rows too: with both groups expanded and one child
		// each, Bob as group 1 child 0 gets flat position 3.
		ExpandableListView list = (ExpandableListView) members.findViewById(R.id.activity_queue_members_list);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		for (int g = 0; g < adapter.getGroupCount(); g++)
			for (int c = 0; c < adapter.getChildrenCount(g); c++)
				if (Ui.texts(adapter.getChildView(g, c, false, null, list)).toString().contains(firstName))
					return list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
		// Reaching this line means no child row contains the name.
		throw new AssertionError(firstName + " is not listed");
	}

	static ActionMode actionMode(Object activity) throws ReflectiveOperationException {
		// getDeclaredField only searches the activity's own class, so the field must be declared
		// there and not in a superclass; otherwise NoSuchFieldException is thrown.
		Field f = activity.getClass().getDeclaredField("mActionMode");
		f.setAccessible(true);
		return (ActionMode) f.get(activity);
	}

	/** Waits until the list shows the given rows. */
	static void waitForRows(QueueMemberListActivity members, String rows) {
		try {
			// When the wait times out, the assertEquals below fails with the expected and actual
			// rows side by side, which the bare timeout error does not show.
			Device.waitFor(() -> rows.equals(Ui.listTexts(members).toString()));
		} catch (AssertionError e) {
			assertEquals(rows, Ui.listTexts(members).toString());
		}
	}

	@Test
	public void logMemberInAndOut() {
		MainActivity main = Ui.signIn("alice", "alice-pass");
		QueueInfoActivity info = QueueTest.openQueue(main);
		// The intent that opened the queue screen is saved now, since opened is overwritten by the
		// next open and answer needs it when backing out.
		Intent opening = opened;
		// Only alice counts as logged in at the start, so the queue screen shows 1 of 2.
		assertTrue(Ui.listTexts(info).toString(), Ui.listTexts(info).contains("1 of 2"));
		QueueMemberListActivity members = openMembers(info);
		Intent request = opened;
		ExpandableListView list = (ExpandableListView) members.findViewById(R.id.activity_queue_members_list);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		assertEquals("[Logged in, Alice Andersson, Available, ON, Logged out, Bob Berg, Available, OFF]", Ui.listTexts(members).toString());
		((ToggleButton) adapter.getChildView(1, 0, true, null, list).findViewById(R.id.queue_member_logged_in_toggle)).performClick();
		Device.waitFor(() -> storedMembers().contains("extension-2 in"));
		// Once Bob is logged in the "Logged out" group disappears from the rows.
		waitForRows(members, "[Logged in, Alice Andersson, Available, ON, Bob Berg, Available, ON]");
		// Back to the directory: the queue screen opened again counts Bob in.
		members.onBackPressed();
		// Each back press is followed by answer, so the parent gets the child's result the same
		// way it would on a device.
		answer(info, request, members);
		info.onBackPressed();
		answer(main, opening, info);
		QueueInfoActivity again = QueueTest.openQueue(main);
		assertTrue(Ui.listTexts(again).toString(), Ui.listTexts(again).contains("2 of 2"));
		members = openMembers(again);
		list = (ExpandableListView) members.findViewById(R.id.activity_queue_members_list);
		adapter = list.getExpandableListAdapter();
		((ToggleButton) adapter.getChildView(0, 0, false, null, list).findViewById(R.id.queue_member_logged_in_toggle)).performClick();
		Device.waitFor(() -> storedMembers().contains("extension-1 out"));
		assertEquals("[extension-1 out, extension-2 in]", storedMembers().toString());
		waitForRows(members, "[Logged in, Bob Berg, Available, ON, Logged out, Alice Andersson, Available, OFF]");
	}

	@Test
	public void addMembers() throws ReflectiveOperationException {
		QueueMemberListActivity members = openMembers();
		// The add button opens the user picker; its request intent is taken right after open for
		// answer later.
		members.findViewById(R.id.activity_queue_members_add).performClick();
		SelectUserActivity select = open(members, SelectUserActivity.class);
		Intent request = opened;
		ListView list = (ListView) select.findViewById(R.id.dialog_user_list);
		Device.waitFor(() -> list.getAdapter() != null && Ui.listTexts(select).toString().contains("Carol"));
		// Alice and Bob are members already; the search box is row 0.
		assertEquals(2, list.getAdapter().getCount());
		tapRow(select, R.id.dialog_user_list, 1);
		// The add action lives in the picker's action mode, reached through its private field.
		actionMode(select).getMenu().performIdentifierAction(R.id.menu_add, 0);
		answer(members, request, select);
		Device.waitFor(() -> storedMembers().size() == 3);
		assertEquals("[extension-1 in, extension-2 out, extension-3 out]", storedMembers().toString());
		Device.waitFor(() -> Ui.listTexts(members).contains("Carol Carlsson"));
		// Carol was added logged out, so she is listed after the "Logged out" header.
		assertTrue(Ui.listTexts(members).indexOf("Logged out") < Ui.listTexts(members).indexOf("Carol Carlsson"));
	}

	@Test
	public void removeMemberByLongPress() throws ReflectiveOperationException {
		QueueMemberListActivity members = openMembers();
		ExpandableListView list = (ExpandableListView) members.findViewById(R.id.activity_queue_members_list);
		int bob = row(members, "Bob");
		// The listener is called directly with a null view, using the flat position from row() and
		// the list adapter's id at that position.
		list.getOnItemLongClickListener().onItemLongClick(list, null, bob, list.getAdapter().getItemId(bob));
		actionMode(members).getMenu().performIdentifierAction(R.id.menu_remove, 0);
		Device.waitFor(() -> storedMembers().size() == 1);
		assertEquals("[extension-1 in]", storedMembers().toString());
		waitForRows(members, "[Logged in, Alice Andersson, Available, ON]");
	}

	@Test
	public void queueSentWithoutMemberListShowsNoMembers() {
		MainActivity main = Ui.signIn("alice", "alice-pass");
		// Clearing the member list on the server after sign-in but before the queue opens makes
		// the fetched queue arrive with no member list.
		QueueTest.stored().setQueueMembers(null);
		QueueInfoActivity info = QueueTest.openQueue(main);
		tapRow(info, R.id.activity_queue_info_settings_list, 0);
		QueueMemberListActivity members = open(info, QueueMemberListActivity.class);
		Device.waitFor(() -> members.findViewById(R.id.activity_queue_members_list_empty).isShown());
		// Members can still be added when none were sent, so the add button stays visible.
		assertEquals(android.view.View.VISIBLE, members.findViewById(R.id.activity_queue_members_add).getVisibility());
	}
}
