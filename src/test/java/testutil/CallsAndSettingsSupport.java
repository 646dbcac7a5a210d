package testutil;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import se.valtatix.android.otg.R;
import se.valtatix.android.otg.activity.MainActivity;
import stubs.host.Device;

/** Steps shared by the call-method and settings tests: tapping a colleague's call icon, the Settings tab and its dialogs. */
public final class CallsAndSettingsSupport {
	private CallsAndSettingsSupport() {
	}


	/** Opens the Colleagues tab and taps the call icon of the row that shows the given name, once it is there. */
	public static void tapCall(MainActivity main, String name) {
		android.support.design.widget.TabLayout tabs = main.findViewById(R.id.sliding_tabs);
		// The first tab is the Colleagues tab.
		tabs.getChildAt(0).performClick();
		// One-element holder, so the waiting lambda can hand the found icon back.
		View[] icon = new View[1];
		Device.waitFor(() -> (icon[0] = callIcon(main, name)) != null);
		icon[0].performClick();
	}

	private static View callIcon(MainActivity main, String name) {
		ExpandableListView list = Ui.find(main.getWindow().getDecorView(), ExpandableListView.class);
		// The list or its adapter may not exist yet while the tab loads; null makes the wait try
		// again.
		ExpandableListAdapter adapter = list == null ? null : list.getExpandableListAdapter();
		for (int g = 0; adapter != null && g < adapter.getGroupCount(); g++)
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				// Builds a fresh row from the adapter rather than reading shown children, so rows
				// of collapsed groups are found too.
				View row = adapter.getChildView(g, c, false, null, list);
				if (Ui.texts(row).contains(name))
					return row.findViewById(android.R.id.icon1);
			}
		return null;
	}

	/** Selects the Settings tab (the last one) and returns its list of settings once shown. */
	public static ListView openSettings(MainActivity main) {
		android.support.design.widget.TabLayout tabs = main.findViewById(R.id.sliding_tabs);
		// Settings is the last tab, whatever the number of tabs.
		tabs.getChildAt(tabs.getTabCount() - 1).performClick();
		// The outgoing-calls row's title tells the settings list apart from other lists that are
		// shown.
		String title = main.getString(R.string.settings_outgoing_calls_action);
		ListView[] list = new ListView[1];
		Device.waitFor(() -> (list[0] = settingsList(main.getWindow().getDecorView(), title)) != null);
		return list[0];
	}

	private static ListView settingsList(View view, String firstTitle) {
		// Only a shown list with at least one row counts, and only its first row is checked
		// against the title.
		if (view instanceof ListView && view.isShown() && ((ListView) view).getAdapter() != null && ((ListView) view).getAdapter().getCount() > 0) {
			ListView list = (ListView) view;
			if (Ui.texts(list.getAdapter().getView(0, null, list)).contains(firstTitle))
				return list;
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView found = settingsList(((ViewGroup) view).getChildAt(i), firstTitle);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The position of the row whose texts include the given one. */
	public static int row(ListView list, String text) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (Ui.texts(adapter.getView(i, null, list)).contains(text))
				return i;
		throw new AssertionError("No row " + text);
	}

	/** The row's view as the list binds it. */
	public static View rowView(ListView list, String text) {
		return list.getAdapter().getView(row(list, text), null, list);
	}

	/** Taps a row the way the list does it. */
	public static void tapRow(ListView list, String text) {
		int position = row(list, text);
		View view = list.getAdapter().getView(position, null, list);
		// Passes the same view, position and id that the list's item listener would get from a
		// real tap.
		list.performItemClick(view, position, list.getAdapter().getItemId(position));
		Device.idle(50);
	}

	/** The dialog shown last, once it is showing. */
	public static AlertDialog latestAlert() {
		// The latest alert may be one dismissed earlier, so it must also be showing.
		Device.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The item texts of a list dialog. */
	public static List<String> items(AlertDialog dialog) {
		List<String> out = new ArrayList<>();
		ListAdapter adapter = dialog.getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			out.add(String.valueOf(adapter.getItem(i)));
		return out;
	}

	/** Taps the dialog's list item with the given text. */
	public static void tapItem(AlertDialog dialog, String text) {
		int position = items(dialog).indexOf(text);
		// The items are read a second time only to list them in the failure message.
		assertTrue(text + " not offered: " + items(dialog), position >= 0);
		ListView list = dialog.getListView();
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		Device.idle(50);
	}

	/** Presses one of the dialog's buttons (its click is delivered through the main looper). */
	public static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// The click reaches the dialog's listener through the main looper, so idling lets it run
		// before this returns.
		Device.idle(100);
	}

	/** Chooses an outgoing call method on the Settings tab, as the user does. */
	public static void chooseCallMethod(MainActivity main, int method) {
		ListView settings = openSettings(main);
		tapRow(settings, main.getString(R.string.settings_outgoing_calls_action));
		tapItem(latestAlert(), main.getString(method));
	}

	/** Waits for the app to start an activity with the given action (empty: any screen of the app) and returns its intent; others are passed over. */
	public static Intent started(String action) {
		Intent[] found = new Intent[1];
		Device.waitFor(() -> {
			Intent next;
			// Drains the queue: intents before the matching one are consumed and are no longer
			// there for later calls.
			while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
				if (action.equals(next.getAction()) || (action.isEmpty() && next.getComponent() != null)) {
					found[0] = next;
					return true;
				}
			return false;
		});
		return found[0];
	}
}
