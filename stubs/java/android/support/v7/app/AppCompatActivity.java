/* Stand-in for the Android support library's AppCompatActivity (not served in a usable form): the stand-in FragmentActivity with a support ActionBar over the platform one. */
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {

	private ActionBar mSupportActionBar;

	public ActionBar getSupportActionBar() {
		// This is never null, unlike the library, which returns null when the theme has no action
		// bar.
		if (mSupportActionBar == null) {
			mSupportActionBar = new ActionBar(this);
		}
		return mSupportActionBar;
	}
}
