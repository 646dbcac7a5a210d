/*
 * Checks how the softphone reacts to the phone's cellular call state, delivered as a
 * PHONE_STATE_CHANGED broadcast to the receivers the manifest declares. A softphone call that is
 * not yet answered ends when the cellular side rings. An answered call survives the ringing and is
 * put on hold once that side goes off-hook. softphoneCall sets up the outgoing call, and gsm
 * delivers each state change.
 */
package se.valtatix.android.otg.receiver;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import se.valtatix.android.otg.R;
import se.valtatix.android.otg.activity.MainActivity;
import se.valtatix.android.otg.softphone.Softphone;
import stubs.host.Device;
import testutil.CallsAndSettingsSupport;
import testutil.ConferencePushSupport;
import testutil.Ui;

@RunWith(RobolectricTestRunner.class)
public class PhoneStateTest {

	@Before
	public void newProcess() throws ReflectiveOperationException {
		ConferencePushSupport.newProcess();
	}

	/** Signs in on a device with SIP and calls the Support queue with the softphone; returns it once the call is placed. */
	private static Softphone softphoneCall() {
		// Both SIP features are turned on in the shadow PackageManager before sign-in, so the
		// softphone call method can be chosen.
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_SIP, true);
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_SIP_VOIP, true);
		MainActivity main = Ui.signIn("alice", "alice-pass");
		CallsAndSettingsSupport.chooseCallMethod(main, R.string.call_softphone);
		CallsAndSettingsSupport.tapCall(main, "Support");
		Softphone phone = MainActivity.getServices().getSoftphoneService().getSoftphone();
		// The call is placed asynchronously; hasCall turns true once it is placed, before the
		// callee answers.
		Device.waitFor(phone::hasCall);
		return phone;
	}

	/** The phone's GSM side changes state: the PHONE_STATE broadcast to the receivers the manifest declares. */
	private static void gsm(String state) {
		ConferencePushSupport.broadcastToManifestReceivers(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, state), false);
	}

	@Test
	public void gsmRingingEndsASoftphoneCallNotYetAnswered() {
		Softphone phone = softphoneCall();
		// The device clock has not advanced, so the callee has not answered yet.
		assertFalse(phone.isInCall());
		gsm(TelephonyManager.EXTRA_STATE_RINGING);
		assertFalse(phone.hasCall());
	}

	@Test
	public void answeredSoftphoneCallOutlivesTheRingingAndIsHeldWhenGsmGoesOffHook() {
		Softphone phone = softphoneCall();
		// The callee answers a few seconds later, on the device's clock.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
		Device.waitFor(phone::isInCall);
		// Ringing on the cellular side leaves an answered call connected and not on hold.
		gsm(TelephonyManager.EXTRA_STATE_RINGING);
		assertTrue(phone.isInCall());
		assertFalse(phone.isHolding());
		// Going off-hook holds the softphone call rather than ending it.
		gsm(TelephonyManager.EXTRA_STATE_OFFHOOK);
		assertTrue(phone.isHolding());
		assertTrue(phone.hasCall());
	}
}
