/* Stand-in for the Android support library's FragmentManager (not served in a usable form): a handle on the activity's platform FragmentManager. */
package android.support.v4.app;

/**
 * Has none of the support class's methods, such as beginTransaction.
 */
public class FragmentManager {

	final android.app.FragmentManager mManager;

	FragmentManager(android.app.FragmentManager manager) {
		mManager = manager;
	}
}
