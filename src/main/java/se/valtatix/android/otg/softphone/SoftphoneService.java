/*
 * Bound Android service that owns one Softphone and hands it to in-process clients through a local
 * binder. onCreate picks and reflectively builds the implementation for the platform level,
 * onDestroy stops it, and onStartCommand asks for a sticky restart.
 */
package se.valtatix.android.otg.softphone;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SoftphoneService extends Service {

	private static final Logger LOG = LoggerFactory.getLogger(SoftphoneService.class);

	private Softphone mSoftphone;

	/**
	 * Lets clients in the same process reach the service instance, and through it the softphone.
	 */
	public class SoftphoneBinder extends Binder{

		public SoftphoneService getService(){
			return SoftphoneService.this;
		}

	}

	// Binder given to clients
	private final IBinder mBinder = new SoftphoneBinder();

	public boolean isSupported(){
		return mSoftphone.isSupported();
	}

	public Softphone getSoftphone(){
		return mSoftphone;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		final String className;
		// Gingerbread or later loads SoftphoneImpl, anything earlier SoftphoneDummy, by name from
		// Softphone's package through its Context constructor; any reflection failure becomes
		// IllegalStateException, so the service fails to start.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			className = "SoftphoneImpl";
		} else {
			className = "SoftphoneDummy";
		}
		try {
			final Class<? extends Softphone> softphone = Class
					.forName(String.format("%s.%s", Softphone.class.getPackage().getName(), className))
					.asSubclass(Softphone.class);

			mSoftphone = softphone.getConstructor(Context.class).newInstance(this);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		LOG.info("Starting softphone service using '" + className + "' with binder '" + mBinder + "'");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LOG.info("Stopping softphone service");
		mSoftphone.stop();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

}
