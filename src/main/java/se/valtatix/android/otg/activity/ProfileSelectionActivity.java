/*
 * Shows the profiles of one extension and keeps them current through the data service. onCreate
 * builds the view from the extension passed in the intent. Each onResume binds the services, and
 * once binding completes a receiver is registered and an uncached copy of the extension is
 * requested under this screen's tag. When that copy arrives, the whole content view is rebuilt
 * around it. onPause unregisters the receiver, so replies are handled only while the screen is in
 * front, and a successful profile creation sends the same request again.
 */
package se.valtatix.android.otg.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.android.otg.R;
import se.valtatix.android.otg.ServiceConnector;
import se.valtatix.android.otg.account.InternalApiDataReceiver;
import se.valtatix.android.otg.account.InternalApiDataService;
import se.valtatix.android.otg.account.RequestSettings;
import se.valtatix.android.otg.activity.view.ProfileSelectionView;
import se.valtatix.api.internal.dto.ExtensionDTO;
import se.valtatix.api.internal.dto.ProfileDTO;
import se.valtatix.api.internal.util.RequestConfig;

/**
 * Lists the profiles of the extension passed as EXTENSION. Tapping one opens ProfileEditActivity
 * for it; the create button of the view creates a new profile on the server. The list is fetched
 * again on every resume and after a profile was created.
 */
public class ProfileSelectionActivity extends ValtatixActivity implements ProfileSelectionView.ProfileSelectionListener {

	private static final Logger LOG = LoggerFactory.getLogger(ProfileSelectionActivity.class);

	/**
	 * Intent extra key under which the caller passes a Serializable ExtensionDTO; onCreate casts
	 * the extra straight to ExtensionDTO.
	 */
	public static final String EXTRA_DATA_EXTENSION = "EXTENSION";
	/**
	 * Only extension broadcasts with this tag are shown here; others may be for another extension.
	 */
	private static final String REQUEST_TAG_PROFILES = "ProfileSelection";

	/**
	 * Null until the service connection reports setupComplete; createProfile does nothing while it
	 * is still null.
	 */
	private InternalApiDataService mDataService = null;
	private InternalApiDataReceiver internalApiDataReceiver = null;
	/**
	 * Records whether the receiver is registered, so onPause unregisters it only once per
	 * registration, since unregistering a receiver that is not registered throws.
	 */
	private boolean registeredInternalApiReceiver = false;
	private ProfileSelectionView mProfileSelectionView;
	/**
	 * Replaced by each matching broadcast, so selectedProfile and createProfile use the most
	 * recently received copy.
	 */
	private ExtensionDTO mExtension = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The view is built before any fetch, so it shows the profiles carried in the intent until
		// the server's copy arrives.
		mExtension = (ExtensionDTO) getIntent().getSerializableExtra(EXTRA_DATA_EXTENSION);
		setContentView(createProfileSelectionView(getLayoutInflater()));
		initActionBar(getString(R.string.profiles));
	}

	/**
	 * A new view is built for each extension, since the view keeps the extension for its create
	 * dialog and its adapter keeps the extension's own profile list.
	 */
	public View createProfileSelectionView(LayoutInflater layoutInflater) {
		// This activity becomes the view's listener, so selectedProfile and createProfile receive
		// its events.
		mProfileSelectionView = new ProfileSelectionView(this, mExtension);
		mProfileSelectionView.addListener(this);
		return mProfileSelectionView.createProfileSelectionView(this, layoutInflater);
	}

	/**
	 * Initialize the action bar with a back button and the given title.
	 */
	private void initActionBar(String title) {
		// The built-in parts of the action bar are turned off; the custom layout below supplies
		// the back arrow and the title.
		mActionBar = getSupportActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(false);
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayShowTitleEnabled(false);

		View customActionBarView = getLayoutInflater().inflate(R.layout.ab_activity_custom, null);

		View backPressArea = customActionBarView.findViewById(R.id.back_press_area);
		ImageView backImage = (ImageView) customActionBarView.findViewById(R.id.actionbar_back_image);
		backImage.setVisibility(View.VISIBLE);
		// One listener serves both the arrow image and the area around it, so a tap on either acts
		// like the system back key.
		View.OnClickListener ocl = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		};
		backImage.setOnClickListener(ocl);
		backPressArea.setOnClickListener(ocl);

		((TextView) customActionBarView.findViewById(R.id.actionbar_lvl2_text)).setText(title);
		// The operator note and the edit area of the shared layout are not used here; INVISIBLE
		// still keeps the edit area's space in the layout.
		customActionBarView.findViewById(R.id.actionbar_operator_note).setVisibility(View.GONE);
		customActionBarView.findViewById(R.id.edit_press_area).setVisibility(View.INVISIBLE);

		mActionBar.setCustomView(customActionBarView);
		// Once the custom view is shown, its parent Toolbar gets zero content insets so the layout
		// starts at the left edge.
		mActionBar.setDisplayShowCustomEnabled(true);
		((Toolbar) (mActionBar.getCustomView().getParent())).setContentInsetsAbsolute(0, 0);

		// Starts in the online state; the receiver's updateFailed later sets it from the outcome
		// of each request.
		updateOfflineStatus(false);
	}

	@Override
	protected void onResume() {
		// The services are bound before super.onResume, and a new ServiceConnector is created on
		// every resume.
		setUpService();
		super.onResume();
	}

	@Override
	protected void onPause() {
		try {
			// Both checks are needed because the receiver exists only after setupComplete, which
			// may not have run if the services were still binding.
			if ((internalApiDataReceiver != null) && (registeredInternalApiReceiver)) {
				unregisterReceiver(internalApiDataReceiver);
				registeredInternalApiReceiver = false;
			}
		} catch (RuntimeException exception) {
			// The failure is logged, not thrown, so the pause still reaches super.onPause.
			LOG.error("UnregisterInternalApiDataReceiver got runtime exception", exception);
		}
		super.onPause();
	}

	/**
	 * Left empty; this screen reloads only through requestExtension.
	 */
	@Override
	public void fetchAndUpdateCurrentContext() {}

	public void setUpService() {
		mServices = new ServiceConnector(getApplicationContext()) {

			@Override
			public void setupComplete() {
				// setupComplete runs once the services are bound, and only then is the data
				// service available for requests.
				mDataService = getDataService();
				internalApiDataReceiver = new InternalApiDataReceiver() {

					@Override
					protected void updateFailed(boolean failed) {
						updateOfflineStatus(failed);
					}

					@Override
					protected void updateExtension(String requestTag, ExtensionDTO result) {
						// A broadcast that carries no result or has another screen's tag is
						// ignored, so another screen's extension request cannot replace this list.
						if (result != null && REQUEST_TAG_PROFILES.equals(requestTag)) {
							mExtension = result;
							// Rebuilding the whole view gives a new adapter for the new profile
							// list and registers this activity as listener again.
							setContentView(createProfileSelectionView(getLayoutInflater()));
						}
					}
				};
				// Registered before requestExtension so the reply broadcast cannot arrive before
				// the receiver is listening.
				registerReceiver(internalApiDataReceiver, InternalApiDataService.CacheType.genIntentFilter());
				registeredInternalApiReceiver = true;

				requestExtension();
			}
		};
		mServices.doBindServices();
	}

	/**
	 * Asks the service to fetch this extension with everything included on its thread pool; the
	 * answer comes as a broadcast to updateExtension, not as a return value.
	 */
	public synchronized void requestExtension() {
		RequestSettings extRequestSettings = new RequestSettings(InternalApiDataService.CacheType.EXTENSION,
				RequestConfig.EVERYTHING,
				REQUEST_TAG_PROFILES
		);
		// The fetched extension is not stored in the service's cache.
		extRequestSettings.setCacheThis(false);
		// Needs mExtension to be set, as it is from the intent in onCreate.
		extRequestSettings.setKey(mExtension.getKey());
		mDataService.requestOnThreadPool(extRequestSettings);
	}

	@Override
	public void selectedProfile(ProfileDTO profileDTO) {
		Intent profileEditIntent = new Intent(this, ProfileEditActivity.class);
		profileEditIntent.putExtra(ProfileEditActivity.EXTRA_DATA_EXTENSION, mExtension);
		profileEditIntent.putExtra(ProfileEditActivity.EXTRA_DATA_PROFILE, profileDTO);
		profileEditIntent.putExtra(ProfileEditActivity.HAS_CHAT, true);
		startActivity(profileEditIntent);
	}

	@Override
	public void createProfile(final ProfileDTO profileDTO) {
		if (mDataService != null) {
			// The server call runs in the background; onPostExecute then runs on the UI thread to
			// refresh the list or show an error.
			new AsyncTask<Void, Void, Boolean>() {

				@Override
				protected Boolean doInBackground(Void... nothing) {
					try {
						mDataService.createProfile(mExtension.getKey(), profileDTO);
						return true;
					} catch (Exception exception) {
						// Any exception counts as failure: it is logged and reported to
						// Crashlytics, and returning false makes onPostExecute show the generic
						// error toast.
						LOG.error("Failed to create profile", exception);
						Crashlytics.logException(exception);
						return false;
					}
				}

				@Override
				protected void onPostExecute(Boolean result) {
					if (result) {
						// On success the extension is fetched again, and its broadcast rebuilds
						// the list so that it includes the new profile.
						requestExtension();
					} else {
						Toast.makeText(getApplicationContext(), R.string.service_unknown_error_msg, Toast.LENGTH_LONG).show();
					}
				}
			}.execute();
		}
	}
}
