/* Stand-in for the Crashlytics kit (not served in a usable form): hands caught exceptions to its core, which logs them. */
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

public class Crashlytics {

	private static Crashlytics sInstance;

	public final CrashlyticsCore core = new CrashlyticsCore();

	public static synchronized Crashlytics getInstance() {
		if (sInstance == null) {
			sInstance = new Crashlytics();
		}
		return sInstance;
	}

	public static void logException(Throwable throwable) {
		getInstance().core.logException(throwable);
	}
}
