/*
 * Hosts the screen for editing one profile setting of an extension, built around a ProfileEditView
 * that this activity both configures and listens to. onCreate reads the extension, profile, push
 * type and setting type from the launching intent, builds the view and sets an action bar
 * headline. onResume binds the data service; once bound, the activity registers a cache receiver
 * and requests the customer, extension and notification scheme, and the results flow back into the
 * view. Edits from the view come back through the listener methods, which write to the service on
 * AsyncTasks and refresh the view with the returned data. onBackPressed hands the current
 * extension and profile back to the caller.
 */
package se.valtatix.android.otg.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.android.otg.R;
import se.valtatix.android.otg.ServiceConnector;
import se.valtatix.android.otg.account.InternalApiDataReceiver;
import se.valtatix.android.otg.account.InternalApiDataService;
import se.valtatix.android.otg.account.RequestSettings;
import se.valtatix.android.otg.activity.view.ProfileEditView;
import se.valtatix.android.otg.utils.ProfileHelper;
import se.valtatix.api.internal.dto.CustomerDTO;
import se.valtatix.api.internal.dto.ExtensionDTO;
import se.valtatix.api.internal.dto.ProfileDTO;
import se.valtatix.api.internal.dto.PushtypeDTO;
import se.valtatix.api.internal.dto.ReferEntryDTO;
import se.valtatix.api.internal.entity.ExtensionEntityKey;
import se.valtatix.api.internal.entity.ProfileEntityKey;
import se.valtatix.api.internal.util.RequestConfig;

public class ProfileEditActivity extends ValtatixActivity implements ProfileEditView.ProfileEditListener {

	/**
	 * Fields prefixed m hold the intent data and service state shared between the UI thread and
	 * the background tasks below.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(ProfileEditActivity.class);

	private InternalApiDataService mDataService=null;
	private InternalApiDataReceiver internalApiDataReceiver=null;
	private BroadcastReceiver mGCMReceiver = null;
	private ProfileEditView mProfileEditView;
	private ExtensionDTO mExtension=null;
	private ProfileDTO mProfile=null;
	private String mSettingType=null;
	private PushtypeDTO mPushType = null;
	public static final String EXTRA_DATA_EXTENSION = "EXTENSION";
	public static final String EXTRA_DATA_PROFILE = "PROFILE";
	public static final String EXTRA_DATA_PUSH_TYPE = "PUSH_TYPE";
	public static final String EXTRA_DATA_TYPE = "SETTING_TYPE";
	public static final String PROFILE_EDIT = "PROFILE_EDIT";
	public static final String HAS_CHAT = "HAS_CHAT";
	private boolean registeredInternalApiReceiver=false;
	/**
	 * mediaPlayer and playingAudio are only read or written while holding mediaLock, from the
	 * threads started in playReferEntrySound and onDestroy.
	 */
	private MediaPlayer mediaPlayer = null;
	private boolean playingAudio = false;
	private final Object mediaLock = new Object();
	private CustomerDTO mCustomer=null;

	/**
	 * The receiver is created once and reused, so a later onResume registers the same instance
	 * again after onPause unregistered it. It only logs the "MessageType" extra of broadcasts with
	 * action "Message".
	 */
	private void registerGCMBroadcastReceiver() {
		if (mGCMReceiver == null) {
			mGCMReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String messageType = intent.getStringExtra("MessageType");
					Log.v("Message type", "Message type: " + messageType);
					if (messageType != null && messageType.equalsIgnoreCase("")) {}
				}
			};
		}
		IntentFilter newIntentFilter = new IntentFilter("Message");
		registerReceiver(mGCMReceiver, newIntentFilter);
	}
	/**
	 * No registration flag is kept here; if the receiver is not registered, the framework's
	 * IllegalArgumentException (a RuntimeException) is caught and logged.
	 */
	private void unregisterGCMBroadcastReceiver() {
		if (mGCMReceiver != null) {
			try {
				unregisterReceiver(mGCMReceiver);
			} catch (RuntimeException runtimeException) {
				LOG.error("Could not unregister receiver", runtimeException);
			}
		}
	}
	/**
	 * Unlike the GCM receiver, this one is tracked by registeredInternalApiReceiver, which
	 * setupComplete sets after registering, so unregistering is skipped when the service never
	 * finished binding.
	 */
	private void unregisterInternalApiDataReceiver() {
		try {
			if ((internalApiDataReceiver != null) && (registeredInternalApiReceiver)) {
				unregisterReceiver(internalApiDataReceiver);
				registeredInternalApiReceiver = false;
			}
		} catch (RuntimeException exception) {
			LOG.error("UnregisterInternalApiDataReceiver got runtime exception", exception.getMessage());
		}
	}

	@Override
	protected void onDestroy() {
		// Receivers are unregistered in onPause; onDestroy drops the references, resets
		// the flag and releases the audio player.
		mGCMReceiver = null;
		internalApiDataReceiver = null;
		registeredInternalApiReceiver = false;
		// Release runs on its own thread under mediaLock, so it waits for a playback thread that
		// is still inside the blocking prepare() before releasing the player.
		new Thread() {
			public void run() {
				synchronized (mediaLock) {
					if (mediaPlayer != null) {
						stopPlaying();
					}
					playingAudio = false;
				}
			}
		}.start();
		super.onDestroy();
	}

	/**
	 * Undoes onResume: both receivers are unregistered and the refresher thread is stopped, so no
	 * cache broadcast reaches the view while paused.
	 */
	@Override
	protected void onPause() {

		LOG.debug("onPause start: " + System.currentTimeMillis());

		unregisterGCMBroadcastReceiver();
		unregisterInternalApiDataReceiver();

		stopRefresherThread();

		updateOfflineStatus(false);

		LOG.debug("onPause end: " + System.currentTimeMillis());
		super.onPause();
	}

	@Override
	protected void onResume() {

		// Binding is asynchronous; the data receiver and the first requests are only set up later,
		// in setupComplete.
		setUpService();

		updateOfflineStatus(false);

		registerGCMBroadcastReceiver();

		// use this class's loader as the thread's context class loader
		Thread.currentThread().setContextClassLoader(ProfileEditActivity.class.getClassLoader());

		startRefresherThread("ProfileEdit");

		refreshContext();

		super.onResume();
	}

	@Override
	public void fetchAndUpdateCurrentContext() {}

	/**
	 * The view is built from the fields read in onCreate, so those must be set before this call;
	 * the activity registers itself as the view's listener for edits.
	 */
	public View createProfileEditView(LayoutInflater layoutInflater) {
		mProfileEditView = new ProfileEditView(this, mExtension,mProfile,mSettingType,mPushType);
		mProfileEditView.addListener(this);
		return mProfileEditView.createProfileEditView(this, layoutInflater);
	}


	private TextView titleText = null;
	private TextView statusText = null;
	/**
	 * Initialize the action bar with a back button and the given title.
	 */
	private void initActionBar(boolean online, String profileTitle) {
		// Replaces the default title with a custom layout holding a back control, title and status
		// line.
		mActionBar = getSupportActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(false);
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayShowTitleEnabled(false);

		View customActionBarView = getLayoutInflater().inflate(R.layout.ab_activity_custom, null);

		View backPressArea = customActionBarView.findViewById(R.id.back_press_area);
		ImageView backImage = (ImageView) customActionBarView.findViewById(R.id.actionbar_back_image);
		backImage.setVisibility(View.VISIBLE);
		View.OnClickListener ocl = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		};

		// Both the arrow image and the wider press area go through onBackPressed, so tapping
		// either returns the result to the caller.
		backImage.setOnClickListener(ocl);
		backPressArea.setOnClickListener(ocl);

		titleText = (TextView) customActionBarView.findViewById(R.id.actionbar_lvl2_text);
		if(profileTitle!=null){
			titleText.setText(profileTitle);
		} else {
			titleText.setText("");
		}
		statusText = (TextView) customActionBarView.findViewById(R.id.actionbar_operator_note);
		// The status line is hidden here; the offline state is applied separately through
		// updateOfflineStatus at the end.
		statusText.setVisibility(View.GONE);

		// Do not show edit-button for this view
		View editPressArea = customActionBarView.findViewById(R.id.edit_press_area);
		// INVISIBLE rather than GONE keeps the edit area's space in the layout while hiding it.
		editPressArea.setVisibility(View.INVISIBLE);

		mActionBar.setCustomView(customActionBarView);
		mActionBar.setDisplayShowCustomEnabled(true);
		
		// also fix the padding
		Toolbar parent = (Toolbar)(mActionBar.getCustomView().getParent());
		// Zeroing the toolbar's content insets lets the custom view use the full width instead of
		// starting after the default left inset.
		parent.setContentInsetsAbsolute(0, 0);

		updateOfflineStatus(!online);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {

		LOG.debug("onCreate start: " + System.currentTimeMillis());
		super.onCreate(savedInstanceState);

		// All four extras are read before createProfileEditView, because the view's constructor
		// takes them.
		final Intent callintent = getIntent();
		mExtension=(ExtensionDTO) callintent.getSerializableExtra(EXTRA_DATA_EXTENSION);
		mPushType = (PushtypeDTO)callintent.getSerializableExtra(EXTRA_DATA_PUSH_TYPE);
		mProfile=(ProfileDTO) callintent.getSerializableExtra(EXTRA_DATA_PROFILE);
		mSettingType=(String) callintent.getSerializableExtra(EXTRA_DATA_TYPE);
		setContentView(createProfileEditView(getLayoutInflater()));
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// The headline starts as the profile description; a setting type, when present,
				// overrides it. For example, SETTING_TYPE "CALL_FORWARD" gives the call forwarding
				// string whatever the profile is called.
				String headline = "";

				// Set the correct headline on the actionbar
				if(mProfile!=null){
					headline = mProfile.getDescription();
				}

				if(mSettingType!=null){
					// Enum valueOf throws IllegalArgumentException if the string is not a
					// GroupType constant name.
					ProfileHelper.GroupType type = ProfileHelper.GroupType.valueOf(mSettingType);
					switch (type) {
						case CALLER_ID:
							headline= getString(R.string.profile_setting_callerid);
							break;
						case RECORD_CALLS:
							headline= getString(R.string.profile_setting_record_calls);
							break;
						case CALL_FORWARD:
							headline = getString(R.string.profile_setting_callforwarding);
							break;
						case PARALLELCALLS:
							headline = getString(R.string.profile_setting_incoming_calls);
							break;
						case REFER_ANNOUNCE:
							headline = getString(R.string.profile_setting_refer_announce);
							break;
						case NOTIFICATIONS:
							headline= getString(R.string.notifications);
							break;
						case MUL_CALLER_ID_EDIT:
							headline= getString(R.string.profile_setting_callerid);
							break;
						case INCOMING_CALLS_BETA:
							headline = getString(R.string.profile_incoming_call_settings_beta);
						default:
							break;
					}
				}

				// Passing true marks the action bar online, which calls
				// updateOfflineStatus(false).
				initActionBar(true, headline);
			}


		});

	}

	@Override
	public void onBackPressed() {
		Intent returnIntent = new Intent();
		returnIntent.setAction(PROFILE_EDIT);
		returnIntent.putExtra(EXTRA_DATA_EXTENSION,mExtension);
		returnIntent.putExtra(EXTRA_DATA_PROFILE,mProfile);
		setResult(RESULT_OK, returnIntent);
		finish();

	}

	public void setUpService(){
		// setupComplete runs once the services are bound; only after it has run does mDataService
		// become non-null, which is what the null checks in the listener methods test.
		mServices = new ServiceConnector(getApplicationContext()) {

			@Override
			public void setupComplete() {
				mDataService = getDataService();
				// Load logged in extension
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The logged-in extension replaces the one from the intent, and this
						// assignment is posted to the UI thread rather than made here.
						mExtension = mDataService.getCache().getLoggedInExtension();
					}
				});
				// The receiver is registered for all cache types from genIntentFilter, so results
				// of the three requests below arrive through its callbacks.
				internalApiDataReceiver = initializeDataReceiver();

				registerReceiver(internalApiDataReceiver, InternalApiDataService.CacheType.genIntentFilter());
				registeredInternalApiReceiver = true;

				
				// Maybe cached instance of customer exist, then use it while waiting for new
				if (mDataService.getCache().getCustomer() != null) {
					mProfileEditView.updateCustomer(ProfileEditActivity.this, mDataService.getCache().getCustomer());
				}
				
				requestCustomer();
				requestExtension();
				requestNotifications();
			}
		};
		mServices.doBindServices();
	}

	/**
	 * Callbacks deliver service results into the view; a failed update switches the action bar to
	 * offline status.
	 */
	private InternalApiDataReceiver initializeDataReceiver() {
		InternalApiDataReceiver receiver = new InternalApiDataReceiver() {

			@Override
			protected void updateFailed(boolean failed) {
				updateOfflineStatus(failed);
			}

			@Override
			protected void updateExtension(String requestTag, ExtensionDTO result) {
				mProfileEditView.setExtensionDTO(result);
				// A new extension is set first, then the current profile is re-rendered against
				// it.
				mProfileEditView.updateProfile(ProfileEditActivity.this, mProfile);
			}

			@Override
			protected void updateCustomer(String requestTag, CustomerDTO customer) {
				mProfileEditView.updateCustomer(ProfileEditActivity.this, customer);
			}
		};

		return receiver;
	}

	@Override
	public synchronized void updateProfile(final ProfileDTO profileDTO) {
		if (mDataService != null) {

			AsyncTask<Void, Void, ProfileDTO> task = new AsyncTask<Void, Void, ProfileDTO>() {

				@Override
				protected ProfileDTO doInBackground(Void... nothing) {
					ProfileDTO profile = null;
					try {
						profile = mDataService.updateProfile((ExtensionEntityKey)mExtension.getKey(), profileDTO);
					} catch (Exception exception) {
						LOG.error("Failed to update profile",exception);
						Crashlytics.logException(exception);
					}

					return profile;
				}

				@Override
				protected void onPostExecute(ProfileDTO result) {
					if (result != null) {
						mProfile = result;
						mProfileEditView.updateProfile(ProfileEditActivity.this, result);
					}
				}
			};
			task.execute();
		}
	}

	@Override
	public void removeProfile(final ProfileDTO profile) {
		if (mDataService != null) {
			AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... nothing) {
					Boolean result = null;
					try {
						mDataService.deleteProfile(
								(ExtensionEntityKey)mExtension.getKey(),
								(ProfileEntityKey)profile.getKey());
						result = true;

						// request the extension again
						RequestSettings extRequestSettings = new RequestSettings(InternalApiDataService.CacheType.EXTENSION, RequestConfig.EVERYTHING, "RemoveProfile");
						extRequestSettings.setCacheThis(false);
						extRequestSettings.setFetchFromCache(false);
						mDataService.request(extRequestSettings);

					} catch (Exception ex) {
						ex.printStackTrace();
						result = false;
					}
					return result;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					// On success the activity closes through onBackPressed so the caller gets
					// RESULT_OK; otherwise a toast is shown and the screen stays open.
					if (result != null && result) {
						onBackPressed();
					} else {
						Toast.makeText(getApplicationContext(), "Could not remove profile", Toast.LENGTH_LONG).show();
					}
				}
			};
			task.execute();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results from a screen started here may carry a new extension or profile; the profile is
		// only replaced by a non-null extra, but the view is redrawn in every RESULT_OK case.
		if (resultCode == RESULT_OK) {
			if (data.hasExtra(EXTRA_DATA_EXTENSION)) {
				mProfileEditView.setExtensionDTO((ExtensionDTO) data.getSerializableExtra(EXTRA_DATA_EXTENSION));
			}
			if (data.hasExtra(EXTRA_DATA_PROFILE) && data.getSerializableExtra(EXTRA_DATA_PROFILE) != null) {
				this.mProfile = (ProfileDTO) data.getSerializableExtra(EXTRA_DATA_PROFILE);
			}
			mProfileEditView.updateProfile(this, mProfile);
		}
	}

	/**
	 * Called from setupComplete, after mDataService has been assigned there. The request is not
	 * cached and is keyed by the logged-in extension; the result comes back through the receiver's
	 * updateExtension.
	 */
	public synchronized void requestExtension() {
		RequestSettings extRequestSettings = new RequestSettings(InternalApiDataService.CacheType.EXTENSION,
				RequestConfig.EVERYTHING,
				"Extension"
		);
		extRequestSettings.setCacheThis(false);
		extRequestSettings.setKey(mDataService.getCache().getLoggedInKey());
		mDataService.requestOnThreadPool(extRequestSettings);
	}
	public synchronized void requestNotifications(){
		if (mDataService != null) {

			AsyncTask<Void, Void, List<PushtypeDTO>> task = new AsyncTask<Void, Void, List<PushtypeDTO>>() {

				@Override
				protected List<PushtypeDTO> doInBackground(Void... nothing) {
					List<PushtypeDTO> pushListTypes = null;
					try {
						// Reads mExtension's key on the background thread, so an extension must be
						// set, from the intent or from the cache.
						pushListTypes=mDataService.fetchNotificationScheme((ExtensionEntityKey)mExtension.getKey());

					} catch (Exception exception) {
						LOG.error("Failed to fetch notification scheme",exception);
						Crashlytics.logException(exception);
					}

					return pushListTypes;
				}

				@Override
				protected void onPostExecute(List<PushtypeDTO> result) {
					if (result != null) {
						// The push type from the intent is passed with the fetched list.
						mProfileEditView.updatePushType(ProfileEditActivity.this, result,mPushType);
					}
				}
			};
			task.execute();
		}
	}
	public synchronized void requestCustomer() {
		RequestSettings requestSettings = new RequestSettings(InternalApiDataService.CacheType.CUSTOMER,
				RequestConfig.EVERYTHING,
				"Customer");
		// Skips the cache so the server copy is fetched; the result is delivered to the registered
		// receiver, not returned.
		requestSettings.setFetchFromCache(false);
		mDataService.requestOnThreadPool(requestSettings);
	}

	@Override
	public synchronized void updateNotifications(final List<PushtypeDTO> updateNotifications) {
		if (mDataService != null) {

			AsyncTask<Void, Void, List<PushtypeDTO>> task = new AsyncTask<Void, Void, List<PushtypeDTO>>() {
				@Override
				protected List<PushtypeDTO> doInBackground(Void... nothing) {
					List<PushtypeDTO> pushListTypes = null;
					try {
						// The scheme is written and then read back, so the view shows what the
						// service returns rather than the list sent. If either call throws, the
						// result is null and the view is left unchanged.
						mDataService.updateNotificationScheme(
								(ExtensionEntityKey)mExtension.getKey(),updateNotifications);
						pushListTypes=mDataService.fetchNotificationScheme((ExtensionEntityKey)mExtension.getKey());
					} catch (Exception ex) {
						LOG.error("Failed to update notification scheme",ex);
						Crashlytics.logException(ex);
					}
					return pushListTypes;
				}

				@Override
				protected void onPostExecute(List<PushtypeDTO> result) {
					if (result != null) {
						mProfileEditView.updatePushType(ProfileEditActivity.this, result,mPushType);
					}
				}
			};
			task.execute();
		}
	}

	@Override
	public void playReferEntrySound(final ReferEntryDTO refEntry) {
		// Nothing happens unless the entry, its sound and its playback URL are all non-null.
		if (refEntry != null && refEntry.getSound() != null && refEntry.getSound().getPlaybackURL() != null) {
			Thread t = new Thread() {
			    public void run() {
				synchronized (mediaLock) {
					// Calls toggle: the first starts streaming the URL, the next releases the
					// player and clears the flag.
					if (!playingAudio) {
						playingAudio = true;
						mediaPlayer = new MediaPlayer();
						try {
							mediaPlayer.setDataSource(refEntry.getSound().getPlaybackURL());
							// prepare() blocks while mediaLock is held, so a concurrent toggle or
							// onDestroy waits until preparing ends.
							mediaPlayer.prepare();
							mediaPlayer.start();
						} catch (IOException e) {
						}
					} else {
						playingAudio = false;
						stopPlaying();
					}
				}
				}
			};
			t.start();
		}
	}

	/**
	 * Must be called while holding mediaLock with a non-null mediaPlayer; it releases the player
	 * and clears the reference so the next playback creates a new one.
	 */
	private void stopPlaying() {
		mediaPlayer.release();
		mediaPlayer = null;
	}
}
