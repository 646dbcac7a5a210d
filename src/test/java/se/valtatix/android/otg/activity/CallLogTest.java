/*
 * Checks the call-log tab of the main screen against the stub PBX server's data for alice: one row
 * per number, lookup of unknown numbers, opening a row's calls, calling back, and how rows change
 * after the server data changes. Each test signs in, opens tab 1 with MainScreenSupport and waits
 * for the three rows the seeded log yields. Only then does it change server data or pull the list
 * down to refresh it. Row texts come from MainScreenSupport.rows, and the first text of each row
 * is compared with the expected name.
 */
package se.valtatix.android.otg.activity;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.support.design.widget.TabLayout;

import se.valtatix.android.otg.R;
import se.valtatix.api.internal.dto.ExtensionDTO;
import se.valtatix.api.internal.dto.LoggedCallDTO;
import se.valtatix.api.internal.entity.ContactEntityKey;
import se.valtatix.api.internal.entity.ExtensionEntityKey;
import se.valtatix.api.internal.entity.LoggedCallEntityKey;
import stubs.host.Device;
import stubs.server.PbxServer;
import stubs.server.PbxStore;
import testutil.MainScreenSupport;
import testutil.Ui;

/** The call log. */
@RunWith(RobolectricTestRunner.class)
public class CallLogTest {

	@Test
	public void callLogLooksUpUnknownNumbersAndRowsOpenTheirCallsAndCallBack() {
		MainActivity main = Ui.signIn("alice", "alice-pass");
		ListView log = MainScreenSupport.openTab(main, 1);
		// Newest first, one row per number.
		Device.waitFor(() -> MainScreenSupport.rows(log).size() == 3);
		// Index 2 of the three newest-first rows is the oldest, and it must show Bob Berg.
		assertEquals("Bob Berg", MainScreenSupport.rows(log).get(2).get(0));

		// The unknown number is looked up on the server; its global contact lands in the phone book,
		// and the rows built by the next refresh show the names found.
		Device.waitFor(() -> "Gustav Gran".equals(MainScreenSupport.savedContactName("+46317770013")));
		// The log's parent view is what gets pulled, which triggers the refresh that rebuilds the
		// rows with the found name in row 1 and Erik Ek in row 0.
		MainScreenSupport.pullDown((View) log.getParent());
		Device.waitFor(() -> MainScreenSupport.rows(log).size() == 3 && "Gustav Gran".equals(MainScreenSupport.rows(log).get(1).get(0)));
		assertEquals("Erik Ek", MainScreenSupport.rows(log).get(0).get(0));

		// A real row view is built for position 1 and passed with the adapter's item id, so the
		// click listener receives a view as it would from a tap.
		View row = log.getAdapter().getView(1, null, log);
		log.performItemClick(row, 1, log.getAdapter().getItemId(1));
		InfoActivity info = Device.until(InfoActivity.class);
		// The info screen must open on tab index 2, read from the TAB extra, with -1 if the extra
		// is absent.
		assertEquals(2, info.getIntent().getIntExtra("TAB", -1));
		// Its header reads the caller's name once.
		assertEquals("Gustav Gran", ((TextView) info.findViewById(R.id.contact_info_name_text)).getText().toString().trim());

		// The icon1 view in row 2, Bob's row, is the call-back control; its click opens the call
		// dialog with Bob's number +4681234502.
		log.getAdapter().getView(2, null, log).findViewById(android.R.id.icon1).performClick();
		assertEquals("+4681234502", MainCallsTest.callDialogNumber(main));
	}

	@Test
	public void aCallFromAHiddenNumberAfterOtherCallsGetsARowOfItsOwn() {
		MainActivity main = Ui.signIn("alice", "alice-pass");
		ListView log = MainScreenSupport.openTab(main, 1);
		Device.waitFor(() -> MainScreenSupport.rows(log).size() == 3);
		// An incoming logged call with no number set, key loggedcall-104 and start time at epoch
		// zero is added to extension 1's log.
		LoggedCallDTO hidden = new LoggedCallDTO();
		hidden.setKey(LoggedCallEntityKey.fromString("loggedcall-104"));
		hidden.setLoggedCallType(LoggedCallDTO.LoggedCallType.incoming);
		hidden.setStartTime(new Date(0));
		PbxServer.start().store().extension(new ExtensionEntityKey(1)).getLoggedCalls().add(hidden);
		MainScreenSupport.pullDown((View) log.getParent());
		// Four rows after the refresh show that the numberless call got its own row instead of
		// merging into an existing one.
		Device.waitFor(() -> MainScreenSupport.rows(log).size() == 4);
	}

	@Test
	public void aCallFromTheNumberOfANewColleagueShowsTheColleague() {
		MainActivity main = Ui.signIn("alice", "alice-pass");
		ListView log = MainScreenSupport.openTab(main, 1);
		Device.waitFor(() -> MainScreenSupport.rows(log).size() == 3);
		MainScreenSupport.pullDown((View) log.getParent());
		// A first pull confirms Erik Ek is the newest row before the directory changes.
		Device.waitFor(() -> MainScreenSupport.rows(log).size() == 3 && "Erik Ek".equals(MainScreenSupport.rows(log).get(0).get(0)));

		// Dan joins the company on the number Erik called from, and the directory is pulled down.
		PbxStore store = PbxServer.start().store();
		// Dan is a copy of extension 2 with key 9, his own contact key and name, no chat user and
		// no mobile, and fixed number +46405550010, the number Erik called from.
		ExtensionDTO dan = store.copy(store.extension(new ExtensionEntityKey(2)));
		dan.setKey(new ExtensionEntityKey(9));
		dan.setChatUserKey(null);
		dan.getContact().setKey(ContactEntityKey.fromString("contact-90"));
		dan.getContact().setFirstName("Dan");
		dan.getContact().setLastName("Dal");
		dan.getContact().getFixed().setNumber("+46405550010");
		dan.getContact().getFixed().setNationalFormat("0405550010");
		dan.getContact().setMobile(null);
		store.data().extensions.add(dan);
		// Clicking the parent of tab 0's custom view returns to the directory, whose own pull then
		// brings in Dan from the server.
		TabLayout tabs = main.findViewById(R.id.sliding_tabs);
		((View) tabs.getTabAt(0).getCustomView().getParent()).performClick();
		MainScreenSupport.pullDown(main.findViewById(R.id.swipe_container));
		Device.waitFor(() -> MainScreenSupport.directoryTexts(main).contains("Dan Dal"));

		// Back in the log, a pull must rebuild row 0 with Dan Dal, so the refreshed directory's
		// colleague now names that caller.
		ListView again = MainScreenSupport.openTab(main, 1);
		MainScreenSupport.pullDown((View) again.getParent());
		Device.waitFor(() -> "Dan Dal".equals(MainScreenSupport.rows(again).get(0).get(0)));
	}
}
