/* Stand-in for the Android support library's DialogFragment (not served in a usable form): the platform DialogFragment, also shown through the support FragmentManager. */
package android.support.v4.app;

/**
 * Extends the platform class, not this package's Fragment.
 */
public class DialogFragment extends android.app.DialogFragment {

	public void show(FragmentManager manager, String tag) {
		show(manager.mManager, tag);
	}
}
