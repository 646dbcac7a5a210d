/* Stand-in for android.net.sip.SipAudioCall (android.net.sip is not in the SDK 35 android-all jar): an outgoing
 * call without a media stream. On the stack's own thread it reports calling, then ringing back, then the callee
 * answering; hold, continue and hang-up are reported the same way. Mute is a flag, speaker mode goes to the
 * AudioManager and DTMF digits are logged. */
package android.net.sip;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

public class SipAudioCall {

	/** Every callback but onError and onChanged calls onChanged by default. */
	public static class Listener {

		public void onReadyToCall(SipAudioCall call) {
			onChanged(call);
		}

		public void onCalling(SipAudioCall call) {
			onChanged(call);
		}

		public void onRinging(SipAudioCall call, SipProfile caller) {
			onChanged(call);
		}

		public void onRingingBack(SipAudioCall call) {
			onChanged(call);
		}

		public void onCallEstablished(SipAudioCall call) {
			onChanged(call);
		}

		public void onCallEnded(SipAudioCall call) {
			onChanged(call);
		}

		public void onCallBusy(SipAudioCall call) {
			onChanged(call);
		}

		public void onCallHeld(SipAudioCall call) {
			onChanged(call);
		}

		public void onError(SipAudioCall call, int errorCode, String errorMessage) {
		}

		public void onChanged(SipAudioCall call) {
		}
	}

	private static final String TAG = "SipAudioCall";
	private static final long RINGING_BACK_MS = 1000;
	private static final long ANSWERED_MS = 3000;
	private static final String DTMF_DIGITS = "0123456789*#ABCD";
	private static Handler sStack;

	/** Tags the pending progress of dialling, which hanging up cancels. */
	private final Object mDialling = new Object();

	private final Context mContext;
	private final SipProfile mPeer;
	private final Listener mListener;
	private boolean mInCall;
	private boolean mOnHold;
	private boolean mMuted;
	private boolean mEnded;

	SipAudioCall(Context context, SipProfile peer, Listener listener) {
		mContext = context;
		mPeer = peer;
		mListener = listener;
	}

	private static synchronized Handler stack() {
		if (sStack == null) {
			HandlerThread thread = new HandlerThread("SipStack");
			thread.start();
			sStack = new Handler(thread.getLooper());
		}
		return sStack;
	}

	private void later(long delayMs, Runnable event) {
		stack().postAtTime(event, mDialling, SystemClock.uptimeMillis() + delayMs);
	}

	private synchronized boolean isEnded() {
		return mEnded;
	}

	private synchronized boolean answered() {
		if (!mEnded) {
			mInCall = true;
		}
		return mInCall;
	}

	void dial() {
		Log.i(TAG, "Calling " + mPeer.getUriString());
		later(0, () -> { if (!isEnded()) mListener.onCalling(this); });
		later(RINGING_BACK_MS, () -> { if (!isEnded()) mListener.onRingingBack(this); });
		later(ANSWERED_MS, () -> { if (answered()) mListener.onCallEstablished(this); });
	}

	public synchronized boolean isInCall() {
		return mInCall;
	}

	public synchronized boolean isOnHold() {
		return mOnHold;
	}

	public synchronized boolean isMuted() {
		return mMuted;
	}

	/**
	 * Only flips the flag; the real call also mutes its microphone stream.
	 */
	public synchronized void toggleMute() {
		mMuted = !mMuted;
	}

	public void setSpeakerMode(boolean speakerMode) {
		((AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(speakerMode);
	}

	public void sendDtmf(int code) {
		Log.i(TAG, "DTMF " + DTMF_DIGITS.charAt(code) + " to " + mPeer.getUriString());
	}

	/**
	 * Only logs, unlike the real call, which starts its audio stream here.
	 */
	public void startAudio() {
		Log.i(TAG, "Audio started with " + mPeer.getUriString());
	}

	/**
	 * The timeout is ignored, unlike the real call, where it bounds the hold request.
	 */
	public void holdCall(int timeout) throws SipException {
		synchronized (this) {
			if (!mInCall) {
				throw new SipException("Not in a call");
			}
			mOnHold = true;
		}
		stack().post(() -> mListener.onCallHeld(this));
	}

	public void continueCall(int timeout) throws SipException {
		synchronized (this) {
			if (!mInCall) {
				throw new SipException("Not in a call");
			}
			mOnHold = false;
		}
		stack().post(() -> mListener.onCallEstablished(this));
	}

	public void endCall() throws SipException {
		synchronized (this) {
			if (mEnded) {
				return;
			}
			close();
		}
		Log.i(TAG, "Ended call with " + mPeer.getUriString());
		stack().post(() -> mListener.onCallEnded(this));
	}

	/** Drops the call without telling the listener. */
	public synchronized void close() {
		mEnded = true;
		mInCall = false;
		mOnHold = false;
		stack().removeCallbacksAndMessages(mDialling);
	}
}
