package se.valtatix.android.otg.activity;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.valtatix.android.otg.R;
import se.valtatix.api.internal.dto.LoggedCallDTO;
import se.valtatix.api.internal.entity.ExtensionEntityKey;
import se.valtatix.api.internal.entity.LoggedCallEntityKey;
import stubs.host.Device;
import stubs.server.PbxServer;
import testutil.MainScreenSupport;
import testutil.Ui;

/** The call log. */
@RunWith(RobolectricTestRunner.class)
public class CallLogTest {

	/**
	 * Signs in, waits for the three seeded rows, then checks the server lookup of an unknown
	 * number, opening a row, and calling back.
	 */
	@Test
	public void callLogLooksUpUnknownNumbersAndRowsOpenTheirCallsAndCallBack() {
		MainActivity main = Ui.signIn("alice", "alice-pass");
		ListView log = MainScreenSupport.openTab(main, 1);
		// Newest first, one row per number.
		Device.waitFor(() -> MainScreenSupport.rows(log).size() == 3);
		// Rows are newest first, so index 2 is the oldest of the three.
		assertEquals("Bob Berg", MainScreenSupport.rows(log).get(2).get(0));

		// The unknown number is looked up on the server; its global contact lands in the phone book,
		// and the rows built by the next refresh show the names found.
		Device.waitFor(() -> "Gustav Gran".equals(MainScreenSupport.savedContactName("+46317770013")));
		// The pull-to-refresh gesture is on the list's parent, not on the list itself.
		MainScreenSupport.pullDown((View) log.getParent());
		// Rows are rebuilt asynchronously, so the count and the looked-up name are checked
		// together.
		Device.waitFor(() -> MainScreenSupport.rows(log).size() == 3 && "Gustav Gran".equals(MainScreenSupport.rows(log).get(1).get(0)));
		assertEquals("Erik Ek", MainScreenSupport.rows(log).get(0).get(0));

		// A null convertView makes the adapter build a fresh row for position 1.
		View row = log.getAdapter().getView(1, null, log);
		log.performItemClick(row, 1, log.getAdapter().getItemId(1));
		InfoActivity info = Device.until(InfoActivity.class);
		// A call-log row opens the info screen on tab 2.
		assertEquals(2, info.getIntent().getIntExtra("TAB", -1));
		// Its header reads the caller's name once.
		assertEquals("Gustav Gran", ((TextView) info.findViewById(R.id.contact_info_name_text)).getText().toString().trim());

		// The icon on a row calls back that row's number.
		log.getAdapter().getView(2, null, log).findViewById(android.R.id.icon1).performClick();
		assertEquals("+4681234502", MainCallsTest.callDialogNumber(main));
	}

	@Test
	public void aCallFromAHiddenNumberAfterOtherCallsGetsARowOfItsOwn() {
		MainActivity main = Ui.signIn("alice", "alice-pass");
		ListView log = MainScreenSupport.openTab(main, 1);
		Device.waitFor(() -> MainScreenSupport.rows(log).size() == 3);
		// No number is set on this call, so it is hidden and must not merge into an existing row.
		LoggedCallDTO hidden = new LoggedCallDTO();
		hidden.setKey(LoggedCallEntityKey.fromString("loggedcall-104"));
		hidden.setLoggedCallType(LoggedCallDTO.LoggedCallType.incoming);
		// The epoch start time puts it after every seeded call.
		hidden.setStartTime(new Date(0));
		PbxServer.start().store().extension(new ExtensionEntityKey(1)).getLoggedCalls().add(hidden);
		MainScreenSupport.pullDown((View) log.getParent());
		// Three seeded rows plus the hidden call gives four.
		Device.waitFor(() -> MainScreenSupport.rows(log).size() == 4);
	}
}
