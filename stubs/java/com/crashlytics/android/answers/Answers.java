/* Stand-in for the Answers kit (not served in a usable form): logs each event it is handed with android.util.Log. */
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {

	private static final String TAG = "Answers";
	private static final Answers INSTANCE = new Answers();

	public static Answers getInstance() {
		return INSTANCE;
	}

	public void logCustom(CustomEvent event) {
		Log.i(TAG, event.toString());
	}

	public void logShare(ShareEvent event) {
		Log.i(TAG, event.toString());
	}

	public void logContentView(ContentViewEvent event) {
		Log.i(TAG, event.toString());
	}
}
