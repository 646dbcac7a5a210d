/*
 * Provides shared behaviour for the app's activities: optional location reporting, push-messaging
 * registration with the backend, a background refresher that calls the subclass's
 * fetchAndUpdateCurrentContext, offline colouring of the bars, and logout. Location fixes go from
 * the system LocationManager through mLocationListener to the data service on an AsyncTask.
 * Registration reads the stored client key and registration id from shared preferences, asks GCM
 * for an id only when none is stored, then updates or registers the client and stores what the
 * backend returns. refreshContext and the refresher thread meet through a shared queue. Data calls
 * go through the static mServices, which must be set beforehand.
 */
package se.valtatix.android.otg.activity;

import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.ws.rs.NotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.android.otg.AccountApplication;
import se.valtatix.android.otg.LocationHelper;
import se.valtatix.android.otg.R;
import se.valtatix.android.otg.ServiceConnector;
import se.valtatix.android.otg.account.InternalApiDataService;
import se.valtatix.android.otg.utils.FileUtils;
import se.valtatix.android.otg.utils.Utils;
import se.valtatix.api.internal.dto.ClientDTO;
import se.valtatix.api.internal.entity.AccountClientEntityKey;

/**
 * Subclasses supply fetchAndUpdateCurrentContext and start or stop the refresher and location
 * updates from their own lifecycle.
 */
public abstract class ValtatixActivity extends AppCompatActivity {

	private static final Logger LOG = LoggerFactory.getLogger(MainActivity.class);

	/**
	 * Passed to requestLocationUpdates as the minimum distance between updates, with
	 * LOCATION_UPDATE_MIN_MS as the minimum time: 1000 * 60 * 20 = 1,200,000 ms.
	 */
	private static final int LOCATION_UPDATE_MIN_DISTANCE = 50; // 50 m
	private static final long LOCATION_UPDATE_MIN_MS = 1000 * 60 * 20; // 20 min

	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	/**
	 * How long the refresher waits for a queued action before it refreshes anyway. With no
	 * explicit requests, the context is fetched about every 7 s plus the time the fetch itself
	 * takes.
	 */
	private static final long POLL_INTERVAL_MS = 7 * 1000;

	protected long ONLINE_TOLERANCE = 10000;
	/**
	 * Static, so every instance of every subclass shares it; getDataService returns null until it
	 * is set and its services are bound.
	 */
	protected static ServiceConnector mServices;
	protected ConnectivityManager mConnectivityManager;

	protected ActionBar mActionBar;
	protected boolean mLocationStarted = false;
	protected boolean hasChat = false;

	/**
	 * Created lazily inside the registration task on first use; regid holds the id that was last
	 * sent to the backend.
	 */
	private GoogleCloudMessaging gcm = null;
	private String regid = null;
	private LocationManager mLocationManager;

	/**
	 * Called on the refresher thread, not the UI thread, so any view work inside must be posted to
	 * the UI thread.
	 */
	public abstract void fetchAndUpdateCurrentContext();

	/**
	 * Returns false when there is no active network. mConnectivityManager is not assigned in this
	 * class, so a subclass must set it before calling.
	 */
	public boolean isRoaming() {
		NetworkInfo netInfo = mConnectivityManager.getActiveNetworkInfo();
		return netInfo != null && netInfo.isRoaming();
	}

	/**
	 * Reads the "tvx-positioning" preference, which defaults to false. Returns true only when this
	 * call created the manager and subscribed the listener. When positioning is off, any running
	 * updates are stopped.
	 */
	protected boolean startLocationUpdates() {
		boolean hasStartedTracking = false;
		boolean doPositioning = Utils.getPreferenceBoolean(getApplicationContext(), "tvx-positioning", false);
		if(!doPositioning && mLocationManager != null) {
			stopLocationUpdates();
		}
		// A non-null mLocationManager marks active updates. Because the manager is only created
		// while it is null, repeated calls never register the listener twice.
		if(mLocationManager == null && doPositioning) {

			mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

			if(mLocationManager != null) {
				Criteria locationCriteria = new Criteria();
				locationCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
				locationCriteria.setPowerRequirement(Criteria.POWER_LOW);
				// Picks the best enabled provider for coarse, low-power fixes. If none is enabled,
				// it falls back to GPS.
				String providerName = mLocationManager.getBestProvider(locationCriteria, true);
				if(providerName == null) {
					providerName = LocationManager.GPS_PROVIDER;
				}

				mLocationManager.requestLocationUpdates(providerName, LOCATION_UPDATE_MIN_MS, LOCATION_UPDATE_MIN_DISTANCE, mLocationListener);
				hasStartedTracking = true;
			}
		} else {
			LOG.debug("Location manager already started");
		}

		return hasStartedTracking;
	}

	/**
	 * Clearing the manager lets a later startLocationUpdates subscribe again.
	 */
	protected void stopLocationUpdates() {
		if(mLocationManager != null) {
			mLocationManager.removeUpdates(mLocationListener);
			mLocationManager = null;
		}
	}

	/**
	 * Keeps the best fix seen so far and uploads only fixes that LocationHelper judges better than
	 * it. The first fix is always uploaded.
	 */
	protected final LocationListener mLocationListener = new LocationListener() {

		private final AtomicReference<Location> mLastLocation = new AtomicReference<Location>();

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}
		@Override
		public void onProviderEnabled(String provider) {
		}
		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onLocationChanged(final Location location) {
			LOG.info("Got location changed: " + location);
			final Location lastLocation = mLastLocation.get();
			boolean updateLocation = true;
			if(lastLocation != null) {
				updateLocation = LocationHelper.isBetterLocation(location, lastLocation);
			}
			if(updateLocation) {
				mLastLocation.set(location);
				// The upload is a network call, so it runs in an AsyncTask. The fix is already
				// stored as the last location, even if the upload then fails.
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						try {
							LOG.debug("Geo location: Sending geo location: " + location.getLatitude() + " " + location.getLongitude());
							mServices.getDataService().sendGeoLocation(location.getLatitude(), location.getLongitude(), location.getAccuracy());
						} catch(Exception e) {
							e.printStackTrace();
						}
						return null;
					}

				}.execute();
			}

		}
	};

	/**
	 * Returns at once and does nothing when checkIfGCMPlayServicesAvailable is false. The stored
	 * key and id are read on the caller's thread before the task starts.
	 */
	public void registerGCM(final Context context) {
		if(checkIfGCMPlayServicesAvailable()) {
			final String currentClientKey = getRegisteredClientKey(context);
			final String currentRegistrationId = getRegisteredRegistrationId(context);
			new AsyncTask<Void, String, String>() {
				@Override
				protected String doInBackground(Void... params) {
					String msg = "";
					try {
						// GCM is contacted only when no id is stored. The empty string that
						// getRegisteredRegistrationId returns counts as none.
						if(currentRegistrationId == null || currentRegistrationId.isEmpty()) {
							if (gcm == null) {
								gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
							}
							regid = gcm.register(SENDER_ID);
						} else {
							regid = currentRegistrationId;
						}
						msg = "Device registered, registration ID=" + regid;

						// Runs on the background thread, because this method makes blocking
						// data-service calls.
						sendGCMRegistrationIdToBackend(regid, currentClientKey);
					} catch(IOException ex) {
						msg = "Error :" + ex.getMessage();
						LOG.error("Received exception while trying to register GCM", ex);
					} catch(Exception ex) {
						LOG.error("Received exception while trying to register GCM", ex);
					}
					return msg;
				}
			}.execute();
		}
	}

	/**
	 * Builds the version string appName-release-versionCode-versionName. For example, release
	 * "8.0", code 42 and name "3.1" give "<app name>-8.0-42-3.1". It first tries to update the
	 * client under the stored key, and falls back to a fresh registration.
	 */
	protected void sendGCMRegistrationIdToBackend(String regid, String previousClientKey) {
		InternalApiDataService dataService = mServices.getDataService();
		se.valtatix.api.internal.dto.ClientDTO.ClientType clientType = se.valtatix.api.internal.dto.ClientDTO.ClientType.ANDROID;
		String description = "Android";
		// These defaults are kept if a package-info lookup fails.
		String version = "3.0";
		String appName = getString(R.string.app_name);
		String buildNmb = "0";
		String androidVersion = android.os.Build.VERSION.RELEASE;
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch(PackageManager.NameNotFoundException e) {
			LOG.error("Received exception while trying to get app version", e);
		}
		try {
			buildNmb = "" + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch(PackageManager.NameNotFoundException e) {
			LOG.error("Received exception while trying to get version-code", e);
		}
		String completeVersionName = appName + "-" + androidVersion + "-" + buildNmb + "-" + version;
		ClientDTO clientDTO = null;
		boolean isUpdateSuccessful = false;
		// An empty or null key skips the update and goes straight to registration.
		if(previousClientKey != null && previousClientKey.length() > 0) {
			try {
				AccountClientEntityKey key = AccountClientEntityKey.fromString(previousClientKey);
				dataService.updateClient(key, clientType, description, completeVersionName, regid);
				isUpdateSuccessful = true;
			} catch(NotFoundException notFoundException) {
				LOG.error("Received NotFoundException while trying to update client", notFoundException);
			} catch(IllegalArgumentException illegalArgument) {
				LOG.error("Received IllegalArgumentException while trying to update client", illegalArgument);
			}
		}
		if(! isUpdateSuccessful) {
			clientDTO = dataService.registerForPush(clientType, description, completeVersionName, null, regid);
		}

		// clientDTO stays null after a successful update. So the key and id are stored only after
		// registerForPush returns a client.
		if(clientDTO != null) {
			storeClientKey(this, clientDTO.getKey().getKey());
			storeGCMRegistrationId(this, regid);
			LOG.debug("Registered client, client Description: " + clientDTO.getDescription() + " registrationId'" + regid + "'");
		}
	}

	/**
	 * commit writes synchronously; it is reached from the registration background task.
	 */
	protected void storeClientKey(Context context, String clientKey) {
		SharedPreferences.Editor prefs = Utils.getSharedPreferencesEditor(getApplicationContext());
		prefs.putString("GCM_PROPERTY_CLIENT_KEY", clientKey);
		prefs.commit();
	}

	protected void storeGCMRegistrationId(Context context, String registrationId) {
		SharedPreferences.Editor prefs = Utils.getSharedPreferencesEditor(getApplicationContext());
		prefs.putString("GCM_PROPERTY_REG_ID", registrationId);
		prefs.commit();
	}

	/**
	 * Returns the empty string when nothing is stored, which callers treat as not registered.
	 */
	protected String getRegisteredClientKey(Context context) {
		String clientKey = Utils.getPreferenceString(context, "GCM_PROPERTY_CLIENT_KEY", "");
		if(clientKey.isEmpty()) {
			clientKey = "";
		}
		return clientKey;
	}

	protected String getRegisteredRegistrationId(Context context) {
		String registrationId = Utils.getPreferenceString(context, "GCM_PROPERTY_REG_ID", "");
		if(registrationId.isEmpty()) {
			registrationId = "";
		}
		return registrationId;
	}

	/**
	 * Returns true on success and also on a user-recoverable error. It returns false only for an
	 * unrecoverable result.
	 */
	protected boolean checkIfGCMPlayServicesAvailable() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS
				&& !GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Written by refreshContext and read by the refresher thread.
	 */
	private final LinkedBlockingQueue<RefresherAction> mRefresherQueue = new LinkedBlockingQueue<RefresherAction>();
	/**
	 * Holds the current refresher thread. It is swapped only while the lock on this reference is
	 * held.
	 */
	private final AtomicReference<RefresherThread> mRefresherThread = new AtomicReference<RefresherThread>();

	public enum RefresherAction {
		CONTENT_REFRESH,
	}

	// Refreshes the current context on request or whenever the poll times out
	private class RefresherThread extends Thread {

		/**
		 * Set through stop; the loop checks it, together with the interrupt flag, after each pass.
		 */
		private boolean isStopped = false;

		/**
		 * The interrupt wakes a thread blocked in poll, which then exits through
		 * InterruptedException. A thread busy in a fetch finishes it and then ends at the loop
		 * check, because isStopped is true.
		 */
		public void stop(boolean stopThread) {
			this.isStopped = stopThread;
			interrupt();
		}

		public void run() {
			try {
				do {
					Object action = mRefresherQueue.poll(
							POLL_INTERVAL_MS, TimeUnit.MILLISECONDS);
					// A null result means the 7 s poll timed out with no request. Timeouts and
					// explicit CONTENT_REFRESH requests both lead to a fetch.
					if(action == null || action == RefresherAction.CONTENT_REFRESH) {
						fetchAndUpdateCurrentContext();
					}
				} while(!isInterrupted() && !isStopped);
			} catch(InterruptedException e) {
				// Throwing InterruptedException clears the flag, so it is set again here.
				interrupt();
				LOG.debug("Refresher thread was interrupted", e);
			} finally {
				LOG.debug("Refresher thread stopped, reference nulled");
			}
		}
	}

	/**
	 * Replaces any running refresher: the old thread is told to stop before the new one starts, so
	 * only one tracked thread polls the queue at a time. The name joins the activity name and the
	 * start time in milliseconds, and the daemon flag keeps the thread from holding the process
	 * open.
	 */
	protected void startRefresherThread(String activityName) {
		synchronized(mRefresherThread) {
			RefresherThread thread = new RefresherThread();
			thread.setDaemon(true);
			String threadName = "refresher-thread-" + activityName + "-" + System.currentTimeMillis();
			LOG.debug("Start refresher thread with name: " + threadName);
			thread.setName(threadName);

			RefresherThread t = mRefresherThread.getAndSet(null);
			if(t != null) {
				t.stop(true);
			}
			mRefresherThread.set(thread);
			thread.start();
		}
	}

	/**
	 * Does nothing when no thread is tracked.
	 */
	protected void stopRefresherThread() {
		LOG.debug("Stop refresher thread");
		synchronized(mRefresherThread) {
			RefresherThread t = mRefresherThread.getAndSet(null);
			LOG.debug("Referenced thread isNULL: " + (t == null));
			if(t != null) {
				t.stop(true);
			}
		}
	}

	/**
	 * Enqueues only when the queue is empty, so a burst of calls collapses into one pending
	 * refresh.
	 */
	protected void refreshContext() {
		if(mRefresherQueue.size() == 0) {
			mRefresherQueue.add(RefresherAction.CONTENT_REFRESH);
		}
	}

	/**
	 * Returns null until the services are set and bound, so callers must check.
	 */
	public InternalApiDataService getDataService() {
		if(mServices != null && mServices.hasBoundServices()) {
			return mServices.getDataService();
		}
		return null;
	}

	/**
	 * The offline state last applied to the action bar or toolbar. It is null before the first
	 * call and lets unchanged states skip redrawing. The status bar colour is set on every call.
	 */
	private Boolean previousColor = null;

	/**
	 * May be called from any thread; the work is posted to the UI thread. Offline uses the "south"
	 * colours and online uses the "north" ones. The action bar is preferred, and the main toolbar
	 * view is used only when there is no action bar.
	 */
	public void updateOfflineStatus(final boolean isOffline) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Status bar color settings
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					if (isOffline) {
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
						getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
						getWindow().setStatusBarColor(getResources().getColor(R.color.apptheme_actionbar_south_color));
					} else {
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
						getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
						getWindow().setStatusBarColor(getResources().getColor(R.color.apptheme_actionbar_north_color));
					}
				}

				// Action bar color settings if present
				if(mActionBar != null) {
					// The null check must come first: comparing a null Boolean with isOffline
					// would unbox it and throw.
					if(previousColor == null || previousColor != isOffline) {
						if (isOffline) {
							mActionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.apptheme_actionbar_south_drawable_color));
						} else {
							mActionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.apptheme_actionbar_north_drawable_color));
						}
						previousColor = isOffline;
					}
				} else {
					View v = findViewById(R.id.toolbar_main_activity);
					if(v != null) {
						if(previousColor == null || previousColor != isOffline) {
							if (isOffline) {
								findViewById(R.id.toolbar_main_activity).setBackgroundDrawable(getResources().getDrawable(R.drawable.apptheme_actionbar_south_drawable_color));
							} else {
								findViewById(R.id.toolbar_main_activity).setBackgroundDrawable(getResources().getDrawable(R.drawable.apptheme_actionbar_north_drawable_color));
							}
							previousColor = isOffline;
						}
					}
				}
			}
		});
	}

	/**
	 * Steps run in this order: unregister the client, log out the session, stop the softphone,
	 * clear preferences and caches, purge the account. A true result finishes this activity and
	 * opens StartupActivity; a false result shows a toast.
	 */
	public synchronized void logout(final boolean force) {
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					try {
						if (MainActivity.getServices().getDataService() != null && MainActivity.getServices().hasBoundServices()) {
							String clientKey = getRegisteredClientKey(getApplicationContext());
							if(clientKey != null && !clientKey.isEmpty()) {
								MainActivity.getServices().getDataService().unregisterClient(clientKey);
							}
						}
					} catch(Exception e) {
						LOG.error("Error could not unregister client while logging out");
						// Without force, a failed unregister ends the logout here. The session and
						// the stored data are left untouched, and the toast is shown.
						if (!force) {
							return false;
						}
					}
					// Failures in the session logout and the softphone stop are only logged and
					// never block the logout.
					try {
						if (MainActivity.getServices().getDataService() != null && MainActivity.getServices().hasBoundServices()) {
							MainActivity.getServices().getDataService().logoutSession();
						}
					} catch(Exception e) {
						LOG.error("Error could not log out session");
					}
					try {
						if (MainActivity.getServices().getDataService() != null && MainActivity.getServices().hasBoundServices()) {
							MainActivity.getServices().getSoftphoneService().getSoftphone().stop();
						}
					} catch(Exception e) {
						LOG.error("Could not close softphone");
					}

					// The editor's changes take effect only at the commit after cache clearing.
					// The multi-process preferences are cleared and committed at once.
					SharedPreferences.Editor editor = Utils.getSharedPreferencesEditor(getApplicationContext());
					editor.remove("GCM_PROPERTY_REG_ID");
					SharedPreferences prefs = Utils.getMultiProcessSharedPreferences(getApplicationContext());
					prefs.edit().clear().commit();

					// Clear cached data
					if (MainActivity.getServices().getDataService() != null && MainActivity.getServices().hasBoundServices()) {
						if (MainActivity.getServices().getDataService() != null) {
							MainActivity.getServices().getDataService().getCache().clearFileCache(getApplicationContext().getCacheDir());
							MainActivity.getServices().getDataService().getCache().resetCache();
							try {
								FileUtils.deleteCachedChatMessages(getApplicationContext());
								FileUtils.deleteCachedImages(getApplicationContext());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					editor.clear();
					editor.commit();
					AccountManagerFuture<Boolean> purgeFuture = AccountApplication.purgeAccount(getActivity(), MainActivity.getServices().getDataService(),
							MainActivity.getServices().getSoftphoneService());
					// With no future to wait on, the logout counts as successful.
					if (purgeFuture == null) {
						return true;
					}
					// Waits at most 2000 ms for the account purge. A timeout or a purge error
					// reported by the account manager still counts as a successful logout.
					Boolean purged = purgeFuture.getResult(2000, TimeUnit.MILLISECONDS);
					return purged;
				} catch(OperationCanceledException e) {
					LOG.debug ("Error purging account (1)", e.getMessage());
					return true;
				} catch(AuthenticatorException e) {
					LOG.debug ("Error purging account (2)", e.getMessage());
					return true;
				} catch(IOException e) {
					LOG.debug ("Error purging account (3)", e.getMessage());
					return true;
				} catch (Exception e) {
					LOG.debug ("Error purging account (4)", e.getMessage());
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					finish();
					if (result != null && result) {
						Intent intent = new Intent(getApplicationContext(),
								StartupActivity.class);
						startActivity(intent);
					}
				} else {
					Toast.makeText(getActivity(), R.string.log_out_failed,
							Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}

	/**
	 * Inside the anonymous tasks, this is the task, so they use this method to pass the enclosing
	 * activity where an Activity or Context is needed.
	 */
	private Activity getActivity() {
		return this;
	}

}
