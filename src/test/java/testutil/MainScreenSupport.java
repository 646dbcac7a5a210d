package testutil;

import android.app.Activity;
import android.database.Cursor;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.design.widget.TabLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

import se.valtatix.android.otg.R;
import se.valtatix.android.otg.activity.MainActivity;
import stubs.host.Device;

/** Steps of the main screen tests: the directory's rows, their call icons and taps, and the contacts that the app saved to the phone book. */
public final class MainScreenSupport {
	private MainScreenSupport() {
	}

	/** Selects a tab of the main screen and returns its list once it has rows. */
	public static ListView openTab(MainActivity main, int position) {
		TabLayout tabs = main.findViewById(R.id.sliding_tabs);
		((View) tabs.getTabAt(position).getCustomView().getParent()).performClick();
		ListView[] list = new ListView[1];
		// Waits until a shown list with an adapter is found and it has at least one row.
		Device.waitFor(() -> (list[0] = shownList(main.getWindow().getDecorView())) != null && list[0].getAdapter().getCount() > 0);
		return list[0];
	}

	private static ListView shownList(View view) {
		// ExpandableListView is a ListView too; it is left out so the directory is never taken for
		// the tab's list.
		if (view instanceof ListView && !(view instanceof ExpandableListView) && view.isShown() && ((ListView) view).getAdapter() != null)
			return (ListView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView found = shownList(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	/** The texts of each row of a list. */
	public static List<List<String>> rows(ListView list) {
		List<List<String>> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(Ui.texts(list.getAdapter().getView(i, null, list)));
		return rows;
	}

	/** The directory list of the main screen. */
	public static ExpandableListView directory(Activity activity) {
		return Ui.find(activity.getWindow().getDecorView(), ExpandableListView.class);
	}

	/** The texts of the directory's groups and rows, rows of collapsed groups included. */
	public static List<String> directoryTexts(Activity activity) {
		ExpandableListView list = directory(activity);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		List<String> out = new ArrayList<>();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			// Group views are built as expanded.
			out.addAll(Ui.texts(adapter.getGroupView(g, true, null, list)));
			for (int c = 0; c < adapter.getChildrenCount(g); c++)
				out.addAll(Ui.texts(adapter.getChildView(g, c, false, null, list)));
		}
		return out;
	}

	/** Builds the directory row that shows the text (waiting for it), as group and child position. */
	private static int[] row(Activity activity, String text) {
		int[] at = new int[2];
		// Retries until a row shows the text; the first match in group, then child, order wins.
		Device.waitFor(() -> {
			ExpandableListView list = directory(activity);
			ExpandableListAdapter adapter = list.getExpandableListAdapter();
			for (int g = 0; g < adapter.getGroupCount(); g++)
				for (int c = 0; c < adapter.getChildrenCount(g); c++)
					if (Ui.texts(adapter.getChildView(g, c, false, null, list)).contains(text)) {
						at[0] = g;
						at[1] = c;
						return true;
					}
			return false;
		});
		return at;
	}

	/** Taps the call icon at the right of the directory row that shows the text. */
	public static void tapCall(Activity activity, String text) {
		int[] at = row(activity, text);
		ExpandableListView list = directory(activity);
		// The group is not expanded here: the icon is clicked on a row built from the adapter.
		list.getExpandableListAdapter().getChildView(at[0], at[1], false, null, list).findViewById(android.R.id.icon1).performClick();
	}

	/** Taps the directory row that shows the text. */
	public static void tapRow(Activity activity, String text) {
		int[] at = row(activity, text);
		ExpandableListView list = directory(activity);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// Expanded first, so the child has a flat list position for the click.
		list.expandGroup(at[0]);
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(at[0], at[1]));
		list.performItemClick(adapter.getChildView(at[0], at[1], false, null, list), flat, adapter.getChildId(at[0], at[1]));
	}

	/** Drags a finger down from the top of a view, as a person pulls a list to refresh it. */
	public static void pullDown(View view) {
		long t = SystemClock.uptimeMillis();
		// Horizontally in the middle of the view.
		float x = view.getWidth() / 2f;
		// 200 dp in pixels: at density 2 that is 400 pixels.
		float reach = 200 * view.getResources().getDisplayMetrics().density;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 1, 0));
		// Ten moves, 10 ms apart, each a tenth further down; the finger lifts at 120 ms at the
		// full reach.
		for (int i = 1; i <= 10; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, 1 + reach * i / 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, 1 + reach, 0));
	}

	/** The phone book's phone-number rows for a number: each row's source id and raw contact id. */
	public static Cursor phoneBook(String number) {
		// Phone-number rows whose DATA1, the number, equals the given one; the values are passed
		// as selection arguments.
		return RuntimeEnvironment.getApplication().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
				new String[] { ContactsContract.RawContacts.SOURCE_ID, ContactsContract.Data.RAW_CONTACT_ID },
				ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.Data.DATA1 + "=?",
				new String[] { ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, number }, null);
	}

	/** The name of the phone book's contact with the number when the app saved it there (a "PAR-" source id), else null. */
	public static String savedContactName(String number) {
		// Both cursors are closed by try-with-resources, whichever way the method returns.
		try (Cursor phone = phoneBook(number)) {
			// Only the first phone row is checked; a missing source id or one without the "PAR-"
			// prefix gives null.
			if (!phone.moveToFirst() || phone.getString(0) == null || !phone.getString(0).startsWith("PAR-"))
				return null;
			try (Cursor name = RuntimeEnvironment.getApplication().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
					new String[] { ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME },
					ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.Data.DATA2 + " IS NOT NULL",
					new String[] { phone.getString(1), ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE }, null)) {
				// Given and family name joined with a space, for example "Ann" and "Lee" give "Ann
				// Lee".
				return name.moveToFirst() ? name.getString(0) + " " + name.getString(1) : null;
			}
		}
	}
}
