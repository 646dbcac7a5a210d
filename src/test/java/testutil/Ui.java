package testutil;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import se.valtatix.android.otg.R;
import se.valtatix.android.otg.account.AuthenticationActivity;
import se.valtatix.android.otg.activity.MainActivity;
import stubs.host.Device;

/** Drives the app as a person would, from its start, and reads what its screens show. */
public final class Ui {
	private Ui() {
	}

	/** From the launcher, signs in on the sign-in screen and returns the main screen with the directory loaded. */
	public static MainActivity signIn(String user, String password) {
		Device.boot();
		Device.launch();
		Activity auth = Device.next();
		assertTrue(auth instanceof AuthenticationActivity);
		Device.waitFor(() -> auth.findViewById(R.id.login_button).isEnabled());
		((EditText) auth.findViewById(R.id.login_username)).setText(user);
		((EditText) auth.findViewById(R.id.login_password)).setText(password);
		auth.findViewById(R.id.login_button).performClick();
		// The app may open other screens before the main one, and until follows at most five.
		MainActivity main = Device.until(MainActivity.class);
		// The main screen counts as ready only once some list row has text.
		Device.waitFor(() -> !listTexts(main).isEmpty());
		return main;
	}

	/** The first view of a type under a view. */
	public static <T extends View> T find(View root, Class<T> type) {
		// This is a depth-first search in which the root itself counts and earlier children win
		// over later ones. It gives null when nothing matches.
		if (type.isInstance(root))
			return type.cast(root);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The texts of every TextView shown under a view. */
	public static List<String> texts(View root) {
		List<String> out = new ArrayList<>();
		collect(root, out);
		return out;
	}

	/** The texts of every row of every list under a view, rows off screen included. */
	public static List<String> listTexts(Activity activity) {
		List<String> out = new ArrayList<>();
		lists(activity.getWindow().getDecorView(), out);
		return out;
	}

	private static void lists(View view, List<String> out) {
		// This branch must come before the AdapterView one, since an ExpandableListView is also an
		// AdapterView. Its expandable adapter gives every group's children, collapsed groups
		// included.
		if (view instanceof ExpandableListView && ((ExpandableListView) view).getExpandableListAdapter() != null) {
			ExpandableListView list = (ExpandableListView) view;
			ExpandableListAdapter adapter = list.getExpandableListAdapter();
			for (int g = 0; g < adapter.getGroupCount(); g++) {
				// A null convertView makes the adapter build a view for each row, so rows off
				// screen are read too.
				collect(adapter.getGroupView(g, true, null, list), out);
				for (int c = 0; c < adapter.getChildrenCount(g); c++)
					collect(adapter.getChildView(g, c, c == adapter.getChildrenCount(g) - 1, null, list), out);
			}
		} else if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
			Adapter adapter = ((AdapterView<?>) view).getAdapter();
			for (int i = 0; i < adapter.getCount(); i++)
				collect(adapter.getView(i, null, (ViewGroup) view), out);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				lists(((ViewGroup) view).getChildAt(i), out);
		}
	}

	private static void collect(View view, List<String> out) {
		// A view that is not VISIBLE hides its whole subtree, so its children are skipped as well.
		if (view == null || view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), out);
	}
}
