package se.valtatix.android.otg.softphone;

import android.content.Context;

/**
 * A wrapper for softphone functionality on a device.
 * <p/>
 * A Broadcast receiver can register to the following intent actions over the course of establishing a call or ending a call explicitly:
 * <p/>
 * Post-successfully setting up a profile, relay the following actions:
 * ACTION_READY_TO_CALL - The user is ready for making calls
 * <p/>
 * Post-making a call, relay the following actions (deterministically, one or more based on the situation):
 * ACTION_CALLING - (makeCall call made through API)
 * ACTION_RINGING_BACK - The remote side has received the invite and fired a 180 RINGING response
 * ACTION_CALL_ESTABLISHED - SIP call connected
 * ACTION_CALL_BUSY - The remote side returned a busy reply to the invite
 * ACTION_ERROR - Something went wrong
 * <p/>
 * Post-receiving an incoming/ringing call, relay the following:
 * ACTION_RINGING - Incoming SIP call
 * <p/>
 * Post-calling the endCall method, relay the following:
 * ACTION_CALL_ENDED - An on-going call was ended successfully.
 * <p/>
 * Post-calling the holdCall, relay the following:
 * ACTION_CALL_HELD - The ongoing SIP call has been put on hold
 */
public abstract class Softphone
{
	/**
	 * Signifies that a new outgoing call is being initiated.
	 */
	public static final String EXTRA_NEW_OUTGOING_CALL = "se.phonera.androidmobile.SOFTPHONE_NEW_OUTGOING_CALL";
	/**
	 * These action strings are the broadcast contract with receivers, so changing a value breaks
	 * every receiver that registered for it.
	 */
	public static final String ACTION_CALLING = "se.phonera.androidmobile.softphone.CALLING";
	public static final String ACTION_RINGING = "se.phonera.androidmobile.softphone.RINGING";
	public static final String ACTION_RINGING_BACK = "se.phonera.androidmobile.softphone.RINGING_BACK";
	public static final String ACTION_CALL_ESTABLISHED = "se.phonera.androidmobile.softphone.CALL_ESTABLISHED";
	public static final String ACTION_CALL_BUSY = "se.phonera.androidmobile.softphone.CALL_BUSY";
	public static final String ACTION_CALL_ENDED = "se.phonera.androidmobile.softphone.CALL_ENDED";
	public static final String ACTION_CALL_HELD = "se.phonera.androidmobile.softphone.CALL_HELD";
	public static final String ACTION_READY_TO_CALL = "se.phonera.androidmobile.softphone.READY_TO_CALL";

	// TODO determine if this is in use anywhere
	public static final String ACTION_ERROR = "se.phonera.androidmobile.softphone.ERROR";

	// TODO determine what is changed
	public static final String ACTION_CHANGED = "se.phonera.androidmobile.softphone.CHANGED";

	private final Context mContext;

	/**
	 * The constructor is package-private, so implementations can only be created inside the
	 * softphone package.
	 */
	Softphone(Context context)
	{
		mContext = context;
	}

	/**
	 * @return the context
	 */
	Context getContext()
	{
		return mContext;
	}

	/**
	 * Determines if SIP voice-call support exists on the device
	 *
	 * @return true if it exists, false otherwise
	 */
	public abstract boolean isSupported();

	/**
	 * Closes the SIP profile and stops receiving new calls (or dialing out)
	 */
	public abstract void stop();

	/**
	 * Sets up a SIP profile that will be used for the softphone
	 *
	 * @param sipCredentials the SIP Credentials that will set up the profile
	 * @param reuseExistingProfile the setup will re-use a profile stored in the database.
	 * @param onSetupCompleteRunnable a runnable to be run when the setup procedure is complete, return value is ignored
	 */
	public abstract void setupProfile(SIPCredentials sipCredentials, boolean reuseExistingProfile, Runnable onSetupCompleteRunnable);

	/**
	 * Determines if a profile exists that the softphone may use.
	 *
	 * @return true if a profile has already been created, false otherwise
	 */
	public abstract boolean hasProfile();

	/**
	 * Brings the profile offline.
	 *
	 * @return true if successful, false otherwise
	 */
	public abstract boolean closeProfile();

	/**
	 * Holds the current call if possible
	 *
	 * @return true if successful, false otherwise
	 */
	public abstract boolean holdCall();

	/**
	 * Unholds the current call if possible
	 *
	 * @return true if successful, false otherwise
	 */
	public abstract boolean unholdCall();

	/**
	 * Determine if the current call is currently being held
	 *
	 * @return true if the current call is being held
	 */
	public abstract boolean isHolding();

	/**
	 * Toggles mute on or off.
	 *
	 * @return true if the mute status is on, otherwise false
	 */
	public abstract boolean toggleMute();

	/**
	 * Determines if the client is making any sound
	 *
	 * @return true if mute is on, false otherwise
	 */
	public abstract boolean isMuted();

	/**
	 * Sets speaker mode on or off
	 *
	 * @param value the new speaker mode status
	 * @return true if set successfully, false otherwise.
	 */
	public abstract boolean setSpeaker(boolean value);

	/**
	 * @return true if the speaker mode is enabled, false otherwise.
	 */
	public abstract boolean isSpeakerModeEnabled();

	/**
	 * Sends a DTMF signal
	 *
	 * @param dtmf the DTMF code to send
	 * @see android.net.sip.SipAudioCall#sendDtmf(int)
	 */
	public abstract void sendDtmf(int dtmf);

	/**
	 * This is true only while a call is active. A ringing or pending call makes hasCall true but
	 * not isInCall; PhoneStateReceiver relies on this difference.
	 */
	public abstract boolean isInCall();

	/**
	 * This is true whenever any call object exists, in any state.
	 */
	public abstract boolean hasCall();

	/**
	 * This drops the current call reference; it does not by itself end the call.
	 */
	public abstract void clearCall();

	/**
	 * Ends the current call
	 *
	 * @return true if successful, false otherwise
	 */
	public abstract boolean endCall();

	/**
	 * Initiates an outgoing call to the specified sip number
	 *
	 * @param sipNumber a sip number
	 * @return true if the call was successfully made
	 */
	public abstract boolean makeCall(String sipNumber);

	/**
	 * @return if there is a call, the display name of the party
	 */
	public abstract String getTalkingTo();

	/**
	 * This removes every stored profile, not just the current one.
	 */
	public abstract void clearAllProfiles();
}
