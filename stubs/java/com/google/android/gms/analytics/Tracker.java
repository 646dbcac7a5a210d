/* Stand-in for Google Analytics' Tracker (not served in a usable form): logs each hit with android.util.Log and,
 * with auto activity tracking on, sends a screen view hit whenever an activity starts. */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Tracker {

	private static final String TAG = "Analytics";

	private final Context mContext;
	private final String mTrackingId;
	private Application.ActivityLifecycleCallbacks mActivityTracking;

	Tracker(Context context, String trackingId) {
		mContext = context;
		mTrackingId = trackingId;
	}

	/**
	 * The hit is only written to the log in this stub, whereas the library queues hits and
	 * dispatches them to Google Analytics.
	 */
	public void send(Map<String, String> params) {
		Log.i(TAG, mTrackingId + " " + params);
	}

	public synchronized void enableAutoActivityTracking(boolean enabled) {
		if (!(mContext instanceof Application) || enabled == (mActivityTracking != null)) {
			return;
		}
		Application application = (Application) mContext;
		if (!enabled) {
			application.unregisterActivityLifecycleCallbacks(mActivityTracking);
			mActivityTracking = null;
			return;
		}
		mActivityTracking = new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityStarted(Activity activity) {
				Map<String, String> hit = new LinkedHashMap<String, String>();
				hit.put("&t", "screenview");
				hit.put("&cd", activity.getClass().getName());
				send(hit);
			}

			@Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
			@Override public void onActivityResumed(Activity activity) {}
			@Override public void onActivityPaused(Activity activity) {}
			@Override public void onActivityStopped(Activity activity) {}
			@Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
			@Override public void onActivityDestroyed(Activity activity) {}
		};
		application.registerActivityLifecycleCallbacks(mActivityTracking);
	}
}
