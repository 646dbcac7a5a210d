/* Stand-in for the Android support library's Fragment (not served in a usable form): the platform Fragment, which already has all the code calls. */
package android.support.v4.app;

/**
 * getActivity gives a platform Activity, not a FragmentActivity.
 */
public class Fragment extends android.app.Fragment {
}
