/*
 * A Softphone that does nothing: every boolean method returns false, getTalkingTo returns null,
 * and each void method returns at once without touching any state. Callers therefore see no SIP
 * support, no profile and no call.
 */
package se.valtatix.android.otg.softphone;

import android.content.Context;

/**
 * A no-op implementation of the softphone.
 */
final class SoftphoneDummy extends Softphone
{
	public SoftphoneDummy(Context context)
	{
		super(context);
	}

	@Override
	public void stop()
	{
	}

	@Override
	public boolean isSupported()
	{
		// Returning false reports that SIP voice calls are unavailable on this device.
		return false;
	}

	@Override
	public void setupProfile(SIPCredentials sipCredentials, boolean reuseExistingProfile, Runnable onSetupCompleteRunnable)
	{
	}

	@Override
	public boolean hasProfile()
	{
		return false;
	}

	@Override
	public boolean closeProfile()
	{
		return false;
	}

	@Override
	public boolean holdCall()
	{
		return false;
	}

	@Override
	public boolean unholdCall()
	{
		return false;
	}

	@Override
	public boolean isHolding()
	{
		return false;
	}

	@Override
	public boolean toggleMute()
	{
		return false;
	}

	@Override
	public boolean isMuted()
	{
		return false;
	}

	@Override
	public boolean setSpeaker(boolean value)
	{
		return false;
	}

	@Override
	public boolean isSpeakerModeEnabled()
	{
		return false;
	}

	@Override
	public void sendDtmf(int dtmf)
	{
	}

	@Override
	public boolean isInCall()
	{
		// With this and hasCall both false, the phone state receiver never tries to hold or end a
		// SIP call.
		return false;
	}

	@Override
	public boolean hasCall()
	{
		return false;
	}

	@Override
	public void clearCall()
	{
	}

	@Override
	public boolean endCall()
	{
		return false;
	}

	@Override
	public boolean makeCall(String sipNumber)
	{
		return false;
	}

	@Override
	public String getTalkingTo()
	{
		// There is never a call, so callers must handle null here.
		return null;
	}

	@Override
	public void clearAllProfiles()
	{
	}
}
