/* Stand-in for the Crashlytics core (not served in a usable form): logs non-fatal exceptions with android.util.Log,
 * tagged with the user name set on it. */
package com.crashlytics.android.core;

import android.util.Log;

public class CrashlyticsCore {

	private static final String TAG = "Crashlytics";

	private volatile String mUserName;

	public void setUserName(String userName) {
		mUserName = userName;
		Log.i(TAG, "User name: " + userName);
	}

	public void logException(Throwable throwable) {
		Log.w(TAG, "Non-fatal exception" + (mUserName != null ? " (user " + mUserName + ")" : ""), throwable);
	}
}
