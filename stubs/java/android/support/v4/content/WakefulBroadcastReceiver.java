/* Stand-in for the Android support library's WakefulBroadcastReceiver (not served in a usable form): starts a service while holding a partial wake lock,
 * which the service releases with completeWakefulIntent when its work is done (or which times out after a minute). */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

public abstract class WakefulBroadcastReceiver extends BroadcastReceiver {

	private static final String EXTRA_WAKE_LOCK_ID = "android.support.content.wakelockid";
	private static final long WAKE_LOCK_TIMEOUT = 60 * 1000;
	private static final SparseArray<PowerManager.WakeLock> sWakeLocks = new SparseArray<>();
	private static int sNextId = 1;

	public static ComponentName startWakefulService(Context context, Intent intent) {
		synchronized (sWakeLocks) {
			int id = sNextId;
			sNextId = (sNextId == Integer.MAX_VALUE) ? 1 : sNextId + 1;
			intent.putExtra(EXTRA_WAKE_LOCK_ID, id);
			ComponentName component = context.startService(intent);
			if (component == null) {
				return null;
			}
			PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wakeful:" + component.flattenToShortString());
			wakeLock.setReferenceCounted(false);
			wakeLock.acquire(WAKE_LOCK_TIMEOUT);
			sWakeLocks.put(id, wakeLock);
			return component;
		}
	}

	/** Releases the wake lock taken for this intent; false if it carries none or it was already released. */
	public static boolean completeWakefulIntent(Intent intent) {
		int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
		if (id == 0) {
			return false;
		}
		synchronized (sWakeLocks) {
			PowerManager.WakeLock wakeLock = sWakeLocks.get(id);
			// Gives false for an unknown id here; the support library logs a warning and returns
			// true.
			if (wakeLock == null) {
				return false;
			}
			wakeLock.release();
			sWakeLocks.remove(id);
			return true;
		}
	}
}
