package se.valtatix.android.otg.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.host.Device;
import testutil.MainScreenSupport;
import testutil.Ui;

/** The call log (job 15), in a process of its own: a lookup found nothing stays so while the process lives. */
@RunWith(RobolectricTestRunner.class)
public class CallLogTest {

	@Before
	public void newProcess() throws ReflectiveOperationException {
		MainScreenSupport.newProcess();
	}

	@Test
	public void callBackFromTheCallLogWhereUnknownNumbersAreLookedUp() {
		MainActivity main = Ui.signIn("alice", "alice-pass");
		ListView log = MainScreenSupport.openTab(main, 1);
		// Newest first, one row per number; the unknown caller is looked up on the server.
		Device.waitFor(() -> MainScreenSupport.rows(log).toString().contains("Gustav Gran"));
		List<List<String>> rows = MainScreenSupport.rows(log);
		assertEquals(List.of("Erik Ek", "Gustav Gran", "Bob Berg"), List.of(rows.get(0).get(0), rows.get(1).get(0), rows.get(2).get(0)));
		// The global hit is saved to the phone book as a PAR contact.
		try (Cursor c = main.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] { ContactsContract.RawContacts.SOURCE_ID, ContactsContract.Data.DISPLAY_NAME },
				ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.Data.DATA1 + "=?", new String[] { ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "+46317770013" }, null)) {
			assertTrue(c.moveToFirst());
			assertTrue(c.getString(0), c.getString(0).startsWith("PAR-"));
			assertEquals("Gustav Gran", c.getString(1));
		}

		View row = log.getAdapter().getView(1, null, log);
		log.performItemClick(row, 1, log.getAdapter().getItemId(1));
		Intent info = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(InfoActivity.class.getName(), info.getComponent().getClassName());
		assertEquals(2, info.getIntExtra("TAB", -1));

		log.getAdapter().getView(2, null, log).findViewById(android.R.id.icon1).performClick();
		assertEquals("+4681234502", MainCallsTest.callDialogNumber(main));
	}
}
