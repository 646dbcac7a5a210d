/* Stand-in for Google Play services' GoogleCloudMessaging (not served in a usable form): this device hands out
 * its own registration id, made once per app install and kept in SharedPreferences, and reads the type of a push intent. */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	/** Type of a push that carries a message; a push intent without a "message_type" extra is one. */
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	private static final String TAG = "GCM";
	private static final String EXTRA_MESSAGE_TYPE = "message_type";
	private static GoogleCloudMessaging sInstance;

	private final Context mContext;

	private GoogleCloudMessaging(Context context) {
		mContext = context.getApplicationContext();
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GoogleCloudMessaging(context);
		}
		return sInstance;
	}

	/** Returns this install's registration id for the sender, making it on first use; needs a network. */
	public synchronized String register(String senderId) throws IOException {
		ConnectivityManager connMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connMgr.getActiveNetworkInfo();
		if (network == null || !network.isConnected()) {
			throw new IOException("SERVICE_NOT_AVAILABLE");
		}
		SharedPreferences prefs = mContext.getSharedPreferences("gcm.registration", Context.MODE_PRIVATE);
		// The id for a sender never changes while app data lasts; the library gets its id from
		// Google's servers.
		String key = "registration_id." + senderId;
		String registrationId = prefs.getString(key, null);
		if (registrationId == null) {
			registrationId = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString(key, registrationId).apply();
			Log.i(TAG, "Registered for sender " + senderId + ": " + registrationId);
		}
		return registrationId;
	}

	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
