/* Stand-in for Fabric (not served in a usable form): records that the app set its kits up. */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class Fabric {

	private static volatile boolean sInitialized;

	public static void with(Context context, Crashlytics... kits) {
		// Only sets a flag; Fabric itself starts each kit and returns an instance.
		sInitialized = true;
		Log.i("Fabric", "Initialized for " + context.getPackageName() + " with " + kits.length + " kit(s)");
	}

	public static boolean isInitialized() {
		return sInitialized;
	}
}
