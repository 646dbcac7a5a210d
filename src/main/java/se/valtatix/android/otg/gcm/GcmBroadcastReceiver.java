package se.valtatix.android.otg.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives the GCM push intent and hands it on, with its extras untouched, to GcmIntentService
 * while holding a wake lock. GcmIntentService releases the lock with completeWakefulIntent when
 * it is done.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// An explicit component sends the intent only to this package's GcmIntentService.
		ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
		startWakefulService(context, intent.setComponent(comp));
		// Marks the broadcast as handled for ordered delivery.
		setResultCode(Activity.RESULT_OK);
	}
}
