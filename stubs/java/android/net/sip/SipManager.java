/* Stand-in for android.net.sip.SipManager (android.net.sip is not in the SDK 35 android-all jar): the phone's SIP
 * service without a network side. It keeps the profiles opened on it (shared by all managers, like the system
 * service) and places calls from an opened profile, whose progress SipAudioCall reports to the listener. */
package android.net.sip;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SipManager {

	private static final String TAG = "SipManager";
	private static final Map<String, SipProfile> OPENED = new ConcurrentHashMap<String, SipProfile>();

	private final Context mContext;

	private SipManager(Context context) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/** Returns null when the device has no SIP API. */
	public static SipManager newInstance(Context context) {
		return isApiSupported(context) ? new SipManager(context) : null;
	}

	public static boolean isApiSupported(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SIP);
	}

	public static boolean isVoipSupported(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SIP_VOIP) && isApiSupported(context);
	}

	/** Reads the platform's own setting whether SIP may only be used over Wi-Fi. */
	public static boolean isSipWifiOnly(Context context) {
		Resources system = Resources.getSystem();
		int id = system.getIdentifier("config_sip_wifi_only", "bool", "android");
		return id != 0 && system.getBoolean(id);
	}

	public void open(SipProfile localProfile) throws SipException {
		OPENED.put(localProfile.getUriString(), localProfile);
		Log.i(TAG, "Opened " + localProfile.getUriString());
	}

	public boolean isOpened(String localProfileUri) throws SipException {
		return OPENED.containsKey(localProfileUri);
	}

	/** Throws IllegalArgumentException for a profile that is not open. */
	public void close(String localProfileUri) throws SipException {
		if (OPENED.remove(localProfileUri) == null) {
			throw new IllegalArgumentException("Profile not open: " + localProfileUri);
		}
		Log.i(TAG, "Closed " + localProfileUri);
	}

	/** Calls peerProfile from the opened localProfile; the timeout (seconds) is not used, as the callee answers at once. */
	public SipAudioCall makeAudioCall(SipProfile localProfile, SipProfile peerProfile, SipAudioCall.Listener listener, int timeout)
			throws SipException {
		if (!OPENED.containsKey(localProfile.getUriString())) {
			throw new SipException("Profile not open: " + localProfile.getUriString());
		}
		SipAudioCall call = new SipAudioCall(mContext, peerProfile, listener);
		call.dial();
		return call;
	}
}
