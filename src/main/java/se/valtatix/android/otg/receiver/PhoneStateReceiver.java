package se.valtatix.android.otg.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.android.otg.softphone.Softphone;
import se.valtatix.android.otg.softphone.SoftphoneService;

/**
 * Receiver for Phone State changes. Hangs up a non-active SIP call when the phone rings and puts
 * the current SIP call on hold when a cell phone call is answered.
 */
public final class PhoneStateReceiver extends BroadcastReceiver
{
	private static final Logger LOG = LoggerFactory.getLogger(PhoneStateReceiver.class);

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// peekService only returns a binder if the softphone service is already bound, so the
		// receiver never starts the service; if nothing is bound, there is no SIP call to act on.
		IBinder binder = this.peekService(context, new Intent(context, SoftphoneService.class));

		if (binder != null) {
			String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

			SoftphoneService service = ((SoftphoneService.SoftphoneBinder) binder).getService();

			// Get a reference to the softphone
			final Softphone softphone = service.getSoftphone();

			// Check state
			if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
				// Phone ringing

				// If the phone is ringing and there is a non-active sip-call, hang up the sip-call
				if (softphone.hasCall()) {
					// A call that exists but is not active is ringing or still being set up, so it
					// is dropped to let the cell call take over; an active SIP call is left alone
					// until the cell call is answered.
					if (!softphone.isInCall()) {
						LOG.info("Call exists but is not active (is it ringing?), hanging up");
						if (!softphone.endCall()) {
							LOG.error("Failed to end call");
						}
					}
				}
			} else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
				// Phone call answered (outgoing/ingoing)

				// Hold the call if there is any
				if (softphone.isInCall()) {
					LOG.info("A cell phone call was answered, holding SIP call as a result");

					// If the hold fails, the SIP call is ended instead, so that two calls never
					// use the audio at once.
					if (!softphone.holdCall()) {
						// Failed to hold the call, hangup as a precaution
						LOG.warn("Failed to hold call, hanging up as a precaution");

						// Attempt to end the call
						if (!softphone.endCall()) {
							// Would be really bad not to be able to hang up at this point
							LOG.error("Failed to hang up call");
						}
					}
				}
			} else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
				// Phone call ended

			}
		} else {
			// This is also reached in the normal case where the softphone service is not running.
			LOG.error("No softphone binder found");
		}
	}
}
