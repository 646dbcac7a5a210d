/*
 * Wraps the platform SIP stack as a softphone that places outgoing audio calls. setupProfile
 * builds or reuses a SIP profile on a background task, resolving the outbound proxy by DNS SRV
 * lookup, storing the profile in SipProfileDatabase and opening it in SipManager. It then stamps
 * mSetupTimestamp, which makeCall requires to be non-zero. makeCall creates one SipAudioCall whose
 * listener turns call events into broadcasts, call-log rows and notification removal, and the
 * hold, mute, speaker, DTMF and hang-up methods act on that call. Most public methods are
 * synchronized, but the background task and listener callbacks write mSipProfile and mSipAudioCall
 * outside that lock.
 */
package se.valtatix.android.otg.softphone;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.sip.SipAudioCall;
import android.net.sip.SipException;
import android.net.sip.SipManager;
import android.net.sip.SipProfile;
import android.os.AsyncTask;
import android.provider.CallLog;
import android.provider.CallLog.Calls;

import java.net.InetSocketAddress;
import java.text.ParseException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.android.otg.utils.DNSHelper;

/**
 * Marks the class as using API level 9 calls; SoftphoneService only loads it on Gingerbread or
 * later.
 */
@TargetApi(9)
final class SoftphoneImpl extends Softphone {

	private static final int NOTIFICATION_ACTIVE_CALL = 1;
	private static final Logger LOG = LoggerFactory.getLogger(SoftphoneImpl.class);

	private SipManager mSipManager = null;
	private SipProfile mSipProfile = null;
	private SipAudioCall mSipAudioCall = null;
	private boolean mIsSpeakerMode = false;
	private SipProfileDatabase mSipProfileDatabase;
	private String mTalkingTo = null;
	/**
	 * Zero means no setup attempt has finished yet; setupProfile sets it when its work ends,
	 * whether it succeeded or not, and makeCall uses it both as a guard and to decide whether to
	 * wait.
	 */
	private long mSetupTimestamp = 0;
	private NotificationManager mNotificationManager;
	private SIPCredentials mSIPCredentials = null;
	/**
	 * If a call starts less than this long after setup, makeCall sleeps the full 4000 ms, not the
	 * remainder: setup at time t and a call at t+1500 means dialing starts at about t+5500.
	 */
	private final static long INIT_TIMEOUT_MS = 4000;

	public SoftphoneImpl(Context context) {
		super(context);
		initialize(context);
	}

	/**
	 * True only when the platform supports VoIP and the SIP API, and either SIP is not restricted
	 * to Wi-Fi or the active network is Wi-Fi; with no active network the Wi-Fi check gives false.
	 */
	public static boolean isSupported(Context context) {
		boolean platformSupported = (SipManager.isVoipSupported(context) && SipManager.isApiSupported(context));

		boolean isOnWifiOnly = false;
		if (platformSupported) {
			if (SipManager.isSipWifiOnly(context)) {
				final ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				final NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
				isOnWifiOnly = activeInfo != null && activeInfo.getType() == ConnectivityManager.TYPE_WIFI;
			} else {
				isOnWifiOnly = true;
			}
		}

		return isOnWifiOnly;
	}

	/**
	 * Called from the constructor and again by setupProfile after closeProfile has dropped the
	 * manager; SipManager.newInstance returns null when the SIP API is unsupported, which leaves
	 * mSipManager null.
	 */
	private void initialize(Context context) {
		mSipManager = SipManager.newInstance(context);
		mSipProfileDatabase = new SipProfileDatabase(context);
		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Ends any call, closes and deletes every stored profile, and cancels the notification,
	 * without broadcasting anything; SoftphoneService calls it from onDestroy.
	 */
	@Override
	public void stop() {
		if (mSipAudioCall != null) {
			try {
				mSipAudioCall.endCall();
			} catch (SipException e) {
				LOG.error("Error ending SIP call", e);
			}
			mSipAudioCall = null;
		}
		clearAllProfiles();
		hideNotification();
	}

	@Override
	public boolean isSupported() {
		// Unlike the static check, this ignores the Wi-Fi-only setting.
		return SipManager.isApiSupported(getContext()) && SipManager.isVoipSupported(getContext());
	}

	@Override
	public synchronized void setupProfile(final SIPCredentials credentials, final boolean useExistingProfile, final Runnable runnable) {
		LOG.debug("Setting up SIP credentials for '" + credentials.getUsername() + "'");
		this.mSIPCredentials = credentials;
		if (mSipManager == null) {
			initialize(getContext());
		}

		if (mSipManager != null) {
			new AsyncTask<String, Void, Void>() {

				@Override
				protected Void doInBackground(String... arg0) {
					try {
						List<String> profileList = mSipProfileDatabase.listProfiles();
						String lookFor = "sip:" + credentials.getUsername();
						// Reuse matches stored URIs by the "sip:" plus username prefix; the first
						// one the manager reports open becomes mSipProfile and the rest of the
						// setup is skipped.
						if (useExistingProfile) {
							for (String profileURI : profileList) {
								if (profileURI.startsWith(lookFor)) {
									SipProfile profile = mSipProfileDatabase.getProfile(profileURI);
									if (profile != null) {
										try {
											if (mSipManager.isOpened(profile.getUriString())) {
												LOG.info("Re-using SIP profile '" + profile.getUriString() + "'");
												mSipProfile = profile;

												return null;
											}
										} catch (SipException e) {
											LOG.error("Error verifying SIP profile openness. Continuing...", e);
										}
									}
								}
							}
						}

						String proxy = null;

						// The host name of the first SRV result becomes the proxy; a null or empty
						// result falls back to the FQDN itself.
						List<InetSocketAddress> res = DNSHelper.resolveSRV(arg0[0], DNSHelper.Protocol.SIP_D2U);

						if (res != null && res.size() > 0) {
							proxy = res.get(0).getHostName();
						} else {
							proxy = credentials.getServerFQDN();
						}

						// All stored profiles are closed and deleted before a new one is built, so
						// only one is stored afterwards; a URI the manager does not know raises
						// IllegalArgumentException, which is logged, and the entry is still
						// deleted.
						for (String profileURI : profileList) {
							try {
								mSipManager.close(profileURI);
							} catch (IllegalArgumentException exception) {
								LOG.warn("SIP profile '" + profileURI + "' was not found in SipManager");
							} catch (SipException e) {
								LOG.error("Unable to close SIP profile '" + profileURI + "'");
							}
							mSipProfileDatabase.removeProfile(profileURI);
						}

						LOG.debug("Using outbound proxy '" + proxy + "'");
						try {
							// The proxy doubles as the SIP domain, with fixed UDP on port 5060 and
							// no auto-registration. Display and profile names drop the username's
							// first character ("x123" gives "123"); an empty username makes
							// substring throw, caught by the last handler, so no new profile is
							// made.
							SipProfile.Builder builder = new SipProfile.Builder(credentials.getUsername(), proxy);
							builder.setPassword(credentials.getPassword());
							builder.setPort(5060);
							builder.setProtocol("UDP");
							builder.setAutoRegistration(false);
							builder.setOutboundProxy(proxy);
							builder.setDisplayName(credentials.getUsername().substring(1));
							builder.setProfileName(credentials.getUsername().substring(1));

							SipProfile newProfile = builder.build();
							mSipProfile = newProfile;
							// The profile is saved and assigned before open, so if open throws,
							// mSipProfile still holds the unopened profile and makeCall tries to
							// open it again.
							mSipProfileDatabase.saveProfile(mSipProfile);
							mSipManager.open(newProfile);
							LOG.debug("SIP profile: '" + mSipProfile.getUriString() + "'");
							LOG.debug("Softphone has been set up (" + mSipManager + "/" + mSipProfile + ")");
							LOG.debug("SIP profile setup completed.");
						} catch (ParseException e) {
							LOG.error("Error setting up profile", e);
						} catch (SipException e) {
							LOG.error("Error setting up profile", e);
						} catch (Exception exception) {
							LOG.error("Error setting up profile", exception);
						}

						return null;

					} finally {
						mSetupTimestamp = System.currentTimeMillis();
					}
				}

				@Override
				protected void onPostExecute(Void result) {
					if (runnable != null) {
						runnable.run();
					}
				}

			}.execute(credentials.getServerFQDN());
		} else {
			LOG.warn("Softphone is not supported by platform");
			mSetupTimestamp = System.currentTimeMillis();
			if (runnable != null)
				runnable.run();
		}
	}

	@Override
	public synchronized boolean hasProfile() {
		try {
			if (mSipManager != null && mSipProfile != null) {
				return mSipManager.isOpened(mSipProfile.getUriString());
			}
		} catch (SipException e) {
			LOG.error("Error when checking for a profile", e);
		}

		return false;
	}

	@Override
	public synchronized boolean closeProfile() {
		boolean success = false;
		if (mSipManager != null && mSipProfile != null) {
			LOG.debug("Closing SIP profile " + mSipProfile.getUriString());
			try {
				if (mSipManager.isOpened(mSipProfile.getUriString())) {
					mSipManager.close(mSipProfile.getUriString());
					success = true;
				}
			} catch (SipException e) {
				LOG.error("Error closing profile", e);
			} catch (NullPointerException exception) {
				LOG.error("Sip profile not open.");
			}
		}

		mSipManager = null;
		mSipProfile = null;

		return success;
	}

	@Override
	public synchronized boolean holdCall() {
		boolean success = false;
		if (mSipAudioCall != null && mSipAudioCall.isInCall()) {
			try {
				// A timeout of zero makes SipAudioCall use the SIP protocol's default.
				mSipAudioCall.holdCall(0);
				success = true;
			} catch (SipException e) {
				LOG.error("Error holding call", e);
			}
		}
		return success;
	}

	@Override
	public synchronized boolean unholdCall() {
		boolean success = false;
		if (mSipAudioCall != null && mSipAudioCall.isInCall()) {
			try {
				mSipAudioCall.continueCall(0);
				success = true;
			} catch (SipException e) {
				LOG.error("Error unholding call", e);
			}
		}
		return success;
	}

	@Override
	public synchronized boolean isHolding() {
		return mSipAudioCall != null && mSipAudioCall.isOnHold();
	}

	@Override
	public synchronized boolean toggleMute() {
		// Returns false without logging when a call object exists but is not yet in a call; only a
		// missing call is logged.
		boolean success = false;
		if (mSipAudioCall != null) {
			if (mSipAudioCall.isInCall()) {
				mSipAudioCall.toggleMute();
				success = true;
			}
		} else {
			LOG.warn("No call");
		}
		return success;
	}

	@Override
	public synchronized boolean isMuted() {
		return mSipAudioCall != null && mSipAudioCall.isMuted();
	}

	@Override
	public synchronized boolean setSpeaker(boolean enabled) {
		boolean success = false;
		if (mSipAudioCall != null) {
			if (mSipAudioCall.isInCall()) {
				mSipAudioCall.setSpeakerMode(enabled);
				mIsSpeakerMode = enabled;
				success = true;
			}
		} else {
			LOG.warn("No call");
		}
		return success;
	}

	@Override
	public synchronized boolean isSpeakerModeEnabled() {
		return mIsSpeakerMode;
	}

	@Override
	public synchronized void sendDtmf(int dtmfCode) {
		if (mSipAudioCall != null) {
			mSipAudioCall.sendDtmf(dtmfCode);
		} else {
			LOG.warn("No call");
		}
	}

	@Override
	public synchronized boolean isInCall() {
		return mSipAudioCall != null && mSipAudioCall.isInCall();
	}

	@Override
	public synchronized boolean hasCall() {
		return mSipAudioCall != null;
	}

	@Override
	public synchronized void clearCall() {
		LOG.debug("Clearing call");
		if (mSipAudioCall != null && mSipAudioCall.isInCall()) {
			try {
				mSipAudioCall.endCall();
			} catch (SipException e) {
				LOG.error("Error ending call");
			}
		}
		mSipAudioCall = null;
	}

	@Override
	public synchronized boolean endCall() {
		boolean success = false;
		LOG.debug("Hanging up call");
		if (mSipAudioCall != null) {
			try {
				mSipAudioCall.endCall();
				mSipAudioCall = null;
				success = true;
			} catch (SipException e) {
				LOG.error("Error hanging up call", e);
			}
		} else {
			LOG.warn("No call");
		}

		hideNotification();

		if (success) {
			getContext().sendBroadcast(new Intent("se.phonera.androidmobile.softphone.CALL_ENDED"));
		}

		return success;
	}

	@Override
	public synchronized boolean makeCall(String number) {
		boolean success = false;

		if (mSetupTimestamp == 0) {
			LOG.error("Softphone has not been setup when starting call to '" + number + "'.");
		} else {
			if (mSipManager == null || mSipProfile == null)
				throw new IllegalStateException("Softphone has not been initialized (" + mSipManager + "/" + mSipProfile + ")");

			// Only feeds the log line: "true", "false" or "error".
			String isOpen = "error";
			try {

				isOpen = Boolean.toString(mSipManager.isOpened(mSipProfile.getUriString()));

				if (!mSipManager.isOpened(mSipProfile.getUriString())) {
					// The current profile is reopened here on this thread, so the check on the next
					// line reports whether that worked.
					mSipManager.open(mSipProfile);
					isOpen = Boolean.toString(mSipManager.isOpened(mSipProfile.getUriString()));

				}

			} catch (SipException exception1) {
				isOpen = "error";
			}

			final long timeSinceInit = System.currentTimeMillis() - mSetupTimestamp;
			LOG.debug("Calling '" + number + "' using '" + mSipProfile.getUriString() + "' (open? " + isOpen + "). Time since init = " + timeSinceInit + "ms");

			if (timeSinceInit < INIT_TIMEOUT_MS) {
				long sleepIntervalMs = INIT_TIMEOUT_MS;
				try {
					LOG.info("Sleeping for " + sleepIntervalMs + " ms before proceeding with call in order to circumvent strange internal SipManager behavior");
					Thread.sleep(sleepIntervalMs);
				} catch (InterruptedException e) {
					LOG.error("Interrupted while doing wait-for-open-SIP-profile-sleep", e);
				}
			} else {
				LOG.debug("Time since softphone initialization " + timeSinceInit + "ms");
			}
			// A second call is refused only while one is in progress; a call object that exists
			// but is not yet in a call is replaced.
			if (mSipAudioCall != null && mSipAudioCall.isInCall()) {
				LOG.warn("Not starting SIP call due to pre-existing SIP call");
			} else {
				try {
					// The peer URI reuses the caller's own proxy: number 100 with proxy host p
					// gives "sip:100@p".
					SipProfile peerProfile = new SipProfile.Builder("sip:" + number + "@" + mSipProfile.getProxyAddress()).build();
					mTalkingTo = number;
					mIsSpeakerMode = false;
					mSipAudioCall = mSipManager.makeAudioCall(mSipProfile, peerProfile, new SipAudioCall.Listener() {

						// Taken when the listener is built, just before dialing, so the logged
						// duration includes ringing time.
						private final long mStartOfCall = System.currentTimeMillis();

						@Override
						public void onCallEstablished(SipAudioCall call) {
							super.onCallEstablished(call);
							// Audio starts only once the far end has answered.
							call.startAudio();
							getContext().sendBroadcast(new Intent("se.phonera.androidmobile.softphone.CALL_ESTABLISHED"));
						}

						@Override
						public void onCallBusy(SipAudioCall call) {
							super.onCallBusy(call);
							// A busy line is logged as a missed call with zero duration.
							insertCDR(mTalkingTo, CallLog.Calls.MISSED_TYPE, 0);
							mSipAudioCall = null;
							hideNotification();
							getContext().sendBroadcast(new Intent("se.phonera.androidmobile.softphone.CALL_BUSY"));
						}

						@Override
						public void onCallEnded(SipAudioCall call) {
							super.onCallEnded(call);
							// After logging, closeProfile drops the manager and profile, so every
							// ended call needs a new setupProfile before the next makeCall.
							insertCDR(mTalkingTo, CallLog.Calls.OUTGOING_TYPE, System.currentTimeMillis() - mStartOfCall);
							mSipAudioCall = null;
							hideNotification();
							LOG.debug("Sip Softphone: on call ended hidden notification");
							getContext().sendBroadcast(new Intent("se.phonera.androidmobile.softphone.CALL_ENDED"));
							closeProfile();
						}

						@Override
						public void onCalling(SipAudioCall call) {
							super.onCalling(call);
							getContext().sendBroadcast(new Intent("se.phonera.androidmobile.softphone.CALLING"));
						}

						@Override
						public void onCallHeld(SipAudioCall call) {
							super.onCallHeld(call);
							getContext().sendBroadcast(new Intent("se.phonera.androidmobile.softphone.CALL_HELD"));
						}

						@Override
						public void onChanged(SipAudioCall call) {
							super.onChanged(call);
							getContext().sendBroadcast(new Intent("se.phonera.androidmobile.softphone.CHANGED"));
						}

						@Override
						public void onError(SipAudioCall call, int errorCode, String errorMessage) {
							// Only logs, broadcasts and hides the notification; mSipAudioCall
							// stays as it was.
							super.onError(call, errorCode, errorMessage);
							LOG.error("SIPError making SIP-call: " + errorMessage);
							getContext().sendBroadcast(new Intent("se.phonera.androidmobile.softphone.ERROR"));
							hideNotification();
						}

						@Override
						public void onReadyToCall(SipAudioCall call) {
							super.onReadyToCall(call);
							getContext().sendBroadcast(new Intent("se.phonera.androidmobile.softphone.READY_TO_CALL"));
						}

						@Override
						public void onRinging(SipAudioCall call, SipProfile caller) {
							super.onRinging(call, caller);
							getContext().sendBroadcast(new Intent("se.phonera.androidmobile.softphone.RINGING"));
						}

						@Override
						public void onRingingBack(SipAudioCall call) {
							super.onRingingBack(call);
							getContext().sendBroadcast(new Intent("se.phonera.androidmobile.softphone.RINGING_BACK"));
						}
					}, 0);
					showNotification();
					success = true;
				} catch (SipException e) {
					LOG.error("Unable to start SIP call to '" + number + "'", e);
					getContext().sendBroadcast(new Intent("se.phonera.androidmobile.softphone.ERROR"));
					// Whatever call object is still referenced at this point is closed before the
					// reference is dropped.
					if(mSipAudioCall != null) {
						mSipAudioCall.close();
					}
					mSipAudioCall = null;
					hideNotification();
				} catch (ParseException e) {
					LOG.error("Unable to parse SIP profile for '" + number + "'", e);
					hideNotification();
				}
			}

			if (!success)
				getContext().sendBroadcast(new Intent("se.phonera.androidmobile.softphone.ERROR"));
		}
		return success;
	}

	@Override
	public synchronized String getTalkingTo() {
		return mTalkingTo;
	}

	/**
	 * Duration arrives in milliseconds and is stored in whole seconds by integer division: 61999
	 * ms becomes 61. Any exception from the insert is logged and swallowed.
	 */
	private void insertCDR(String number, int calltype, long duration) {
		try {
			ContentValues values = new ContentValues();
			values.put(Calls.NUMBER, number);
			values.put(Calls.DATE, System.currentTimeMillis());
			values.put(Calls.DURATION, duration / 1000L);
			values.put(Calls.TYPE, calltype);
			values.put(Calls.NEW, 1);
			values.put(Calls.CACHED_NAME, "");
			values.put(Calls.CACHED_NUMBER_TYPE, 0);
			values.put(Calls.CACHED_NUMBER_LABEL, "");
			getContext().getContentResolver().insert(Calls.CONTENT_URI, values);
		} catch (Exception ex) {
			LOG.error("Gor exception when trying to update CDR-log", ex);
		}
	}

	private void showNotification() {
	}

	private void hideNotification() {
		mNotificationManager.cancel(NOTIFICATION_ACTIVE_CALL);
	}

	public interface SoftphoneSetupCallback {
		void setupComplete(boolean status);
	}

	@Override
	public void clearAllProfiles() {
		try {
			if (mSipProfileDatabase != null && mSipManager != null) {
				List<String> profileList = mSipProfileDatabase.listProfiles();
				for (String profileURI : profileList) {
					try {
						mSipManager.close(profileURI);
					} catch (IllegalArgumentException exception) {
						LOG.warn("SIP profile '" + profileURI + "' was not found in SipManager");
					} catch (SipException e) {
						LOG.error("Unable to close SIP profile '" + profileURI + "'");
					}
					mSipProfileDatabase.removeProfile(profileURI);
				}
			}
		} catch (Exception exception) {
			LOG.error("SIP failed closing profiles", exception);
		}

	}

}
