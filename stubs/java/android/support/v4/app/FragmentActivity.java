/* Stand-in for the Android support library's FragmentActivity (not served in a usable form): a platform Activity whose support FragmentManager hands on to the platform one. */
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

	private FragmentManager mSupportFragmentManager;

	public FragmentManager getSupportFragmentManager() {
		if (mSupportFragmentManager == null) {
			mSupportFragmentManager = new FragmentManager(getFragmentManager());
		}
		return mSupportFragmentManager;
	}
}
