/*
 * Robolectric tests of the ways the app places and transfers calls. Each test is driven through
 * the UI and checked against the Android intents started, the softphone's state, toasts, and the
 * active calls the stub PbxServer records per extension. Alice's calls appear under extension-1,
 * and Bob, who signs in already in a call, is on extension-2. Most tests open a contact row's call
 * dialog through callDialog and click one of its buttons. The helpers tapCall, chooseCallMethod,
 * started and latestAlert come from CallsAndSettingsSupport.
 */
package se.valtatix.android.otg.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.CallsAndSettingsSupport.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import se.valtatix.android.otg.R;
import se.valtatix.android.otg.activity.MainActivity;
import se.valtatix.android.otg.dialog.CallDialog;
import se.valtatix.android.otg.softphone.Softphone;
import se.valtatix.api.internal.dto.ActiveCallDTO;
import se.valtatix.api.internal.dto.CallTransferDTO;
import se.valtatix.api.internal.dto.ExtensionDTO;
import se.valtatix.api.internal.entity.ExtensionEntityKey;
import stubs.host.Device;
import stubs.server.PbxServer;
import testutil.Ui;

@RunWith(RobolectricTestRunner.class)
public class CallMethodsTest {

	/** The support queue, in the Switchboard group of the Colleagues tab; its contact has a fixed number only. */
	private static final String QUEUE = "Support";
	/**
	 * The number behind the Support row; tests check it as the dialled number or as the callee
	 * recorded on the server.
	 */
	private static final String QUEUE_NUMBER = "+4681234560";


	/** Taps the call icon of a row and returns the call dialog the app shows for it. */
	private static View callDialog(MainActivity main, String name) {
		tapCall(main, name);
		// The dialog appears asynchronously, so waitFor polls until the fragment tagged with the
		// call string exists and its view has been created. The one-element array lets the lambda
		// hand that fragment out.
		CallDialog[] dialog = new CallDialog[1];
		Device.waitFor(() -> (dialog[0] = (CallDialog) main.getFragmentManager().findFragmentByTag(main.getString(R.string.call))) != null
				&& dialog[0].getView() != null);
		return dialog[0].getView();
	}

	/** Bob signs in; his call is known to the app once its first live update has come. */
	private static MainActivity bobInCall() {
		MainActivity main = Ui.signIn("bob", "bob-pass");
		// Waits until Utils.getHasActiveCall is true, so the call dialog opened next is built for
		// a user who is already in a call, as the transfer tests need.
		Device.waitFor(() -> Utils.getHasActiveCall(MainActivity.getServices()));
		return main;
	}

	private static List<ActiveCallDTO> calls(String extension) {
		// Reads the list of active calls for an extension from the stub server's store;
		// transferOfACallThatEndedMeanwhileShowsTheError relies on clearing this list to end the
		// call on the server side.
		return PbxServer.start().store().extension(ExtensionEntityKey.fromString(extension)).getActiveCalls();
	}

	private static String toast() {
		// Waits for any toast and returns the latest text; a toast left over from an earlier step
		// would satisfy the wait at once.
		Device.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void directCallDialsTheNumberWithActionCall() {
		MainActivity main = Ui.signIn("alice", "alice-pass");
		View dialog = callDialog(main, QUEUE);
		dialog.findViewById(R.id.call_dialog_directly).performClick();
		// started returns the started activity intent with ACTION_CALL; its tel URI carries the
		// number in the scheme-specific part.
		Intent call = started(Intent.ACTION_CALL);
		assertEquals("tel", call.getData().getScheme());
		assertEquals(QUEUE_NUMBER, call.getData().getSchemeSpecificPart());
	}

	@Test
	public void softphoneCallUsesTheSessionSipAccountAtTheServerName() {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_SIP, true);
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_SIP_VOIP, true);
		MainActivity main = Ui.signIn("alice", "alice-pass");
		chooseCallMethod(main, R.string.call_softphone);
		tapCall(main, QUEUE);
		// A progress dialog shows while the softphone is set up and must be dismissed once the
		// call is placed.
		Dialog settingUp = ShadowDialog.getLatestDialog();
		assertTrue(settingUp instanceof ProgressDialog && settingUp.isShowing());
		Softphone phone = MainActivity.getServices().getSoftphoneService().getSoftphone();
		Device.waitFor(phone::hasCall);
		assertFalse(settingUp.isShowing());
		assertEquals(QUEUE_NUMBER, phone.getTalkingTo());
		// The callee answers a few seconds later, on the device's clock.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
		Device.waitFor(phone::isInCall);
		// No SRV record answers, so the profile is opened at the SIP server named in the session.
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("se.telvox.android.otg.sip.profile.database", 0)
				.getAll().containsKey("sip:s1001@sip.voicehub.example"));
		// Once the call is answered, the in-call hold control is visible on the main screen.
		assertEquals(View.VISIBLE, main.findViewById(R.id.callcontrol_hold).getVisibility());
	}

	// ----- the in-app call's controls -----

	@Test
	public void inAppCallIsHeldMutedPutOnSpeakerDialledAndHungUp() {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_SIP, true);
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_SIP_VOIP, true);
		MainActivity main = Ui.signIn("alice", "alice-pass");
		chooseCallMethod(main, R.string.call_softphone);
		tapCall(main, QUEUE);
		Softphone phone = MainActivity.getServices().getSoftphoneService().getSoftphone();
		Device.waitFor(phone::hasCall);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
		Device.waitFor(phone::isInCall);
		// Hold is a toggle that completes asynchronously, so each click is followed by a wait;
		// mute and speaker take effect at once and are asserted directly.
		main.findViewById(R.id.callcontrol_hold).performClick();
		Device.waitFor(phone::isHolding);
		main.findViewById(R.id.callcontrol_hold).performClick();
		Device.waitFor(() -> !phone.isHolding());
		main.findViewById(R.id.callcontrol_mute).performClick();
		assertTrue(phone.isMuted());
		main.findViewById(R.id.callcontrol_speaker).performClick();
		assertTrue(phone.isSpeakerModeEnabled());
		// Speaker mode is also applied to the system AudioManager.
		assertTrue(((android.media.AudioManager) main.getSystemService(android.content.Context.AUDIO_SERVICE)).isSpeakerphoneOn());
		main.findViewById(R.id.callcontrol_keypad).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.keypad).getVisibility());
		// A keypad digit is sent while the call is up, before hanging up.
		main.findViewById(R.id.keypad_button5).performClick();
		main.findViewById(R.id.callcontrol_hangup).performClick();
		Device.waitFor(() -> !phone.hasCall());
	}

	@Test
	public void callThroughTheSwitchboardDialsTheMexaNumber() {
		MainActivity main = Ui.signIn("alice", "alice-pass");
		View dialog = callDialog(main, QUEUE);
		dialog.findViewById(R.id.call_dialog_through).performClick();
		Intent call = started(Intent.ACTION_CALL);
		// The app dials the switchboard number the server provides, and the server records a MEXA
		// call to the queue on Alice's extension;
		// switchboardCallWithoutMexaNumberShowsFailureAndDialsNothing covers the case with no such
		// number.
		assertEquals("+4681234599", call.getData().getSchemeSpecificPart());
		ActiveCallDTO made = calls("extension-1").get(0);
		assertEquals(ActiveCallDTO.ActiveCallType.MEXA, made.getType());
		assertEquals(QUEUE_NUMBER, made.getNumber().getE164());
	}

	@Test
	public void dialBackAsksTheSwitchboardToRingMe() {
		MainActivity main = Ui.signIn("alice", "alice-pass");
		View dialog = callDialog(main, QUEUE);
		dialog.findViewById(R.id.call_dialog_me).performClick();
		assertEquals(main.getString(R.string.call_dial_back_waiting), toast());
		// The dial-back call reaches the server asynchronously, so the test waits before reading
		// it.
		Device.waitFor(() -> !calls("extension-1").isEmpty());
		ActiveCallDTO made = calls("extension-1").get(0);
		assertEquals(ActiveCallDTO.ActiveCallType.MEX, made.getType());
		assertEquals(QUEUE_NUMBER, made.getNumber().getE164());
	}

	@Test
	public void blindTransferHandsBobsCallToAlice() {
		MainActivity main = bobInCall();
		View dialog = callDialog(main, "Alice Andersson");
		// While Bob is in a call, the dialog hides the direct call and offers blind and attended
		// transfer instead.
		assertEquals(View.GONE, dialog.findViewById(R.id.call_dialog_directly).getVisibility());
		assertEquals("[Blind transfer]", Ui.texts(dialog.findViewById(R.id.transfer_blind)).toString());
		assertEquals("[Attended transfer]", Ui.texts(dialog.findViewById(R.id.transfer)).toString());
		dialog.findViewById(R.id.transfer_blind).performClick();
		assertEquals(main.getString(R.string.call_dialog_transfer_completed), toast());
		// After a blind transfer, Bob's extension has no active call and is available again.
		assertTrue(calls("extension-2").isEmpty());
		assertEquals(ExtensionDTO.ExtensionState.AVAILABLE, PbxServer.start().store().extension(ExtensionEntityKey.fromString("extension-2")).getState());
	}

	@Test
	public void attendedTransferIsPendingUntilCompleted() {
		MainActivity main = bobInCall();
		callDialog(main, "Alice Andersson").findViewById(R.id.transfer).performClick();
		// The confirmation alert is captured before any click; until the user answers it, the call
		// stays PENDING with Alice's number as the destination.
		AlertDialog ask = latestAlert();
		ActiveCallDTO pending = calls("extension-2").get(0);
		assertEquals(CallTransferDTO.AttendedTransferState.PENDING, pending.getCallTransfer().getAttendedTransferState());
		assertEquals("+4681234501", pending.getCallTransfer().getDestination().getE164());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(main.getString(R.string.call_dialog_transfer_completed), toast());
		assertTrue(calls("extension-2").isEmpty());
	}

	@Test
	public void attendedTransferCanBeCancelled() {
		MainActivity main = bobInCall();
		callDialog(main, "Alice Andersson").findViewById(R.id.transfer).performClick();
		// Cancelling keeps the call on Bob's extension but removes its transfer record.
		latestAlert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(main.getString(R.string.call_dialog_transfer_cancelled), toast());
		assertEquals(1, calls("extension-2").size());
		assertEquals(null, calls("extension-2").get(0).getCallTransfer());
	}

	@Test
	public void withoutSoftphoneOrSwitchboardFeaturesOnlyTheDirectCallIsOffered() {
		MainActivity main = Ui.signIn("carol", "carol-pass");
		View dialog = callDialog(main, QUEUE);
		// Carol's account offers none of the other options, so every button except the direct call
		// is hidden.
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.call_dialog_directly).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.call_dialog_sip).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.call_dialog_through).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.call_dialog_me).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.transfer_blind).getVisibility());
	}

	@Test
	public void switchboardCallWithoutMexaNumberShowsFailureAndDialsNothing() {
		MainActivity main = Ui.signIn("alice", "alice-pass");
		// Clearing the store's mexaNumber makes the through-switchboard call fail.
		PbxServer.start().store().data().mexaNumber = null;
		callDialog(main, QUEUE).findViewById(R.id.call_dialog_through).performClick();
		assertEquals(main.getString(R.string.failed_to_make_mexa_call), toast());
		Intent next;
		// Drains every started activity to show that no ACTION_CALL was issued.
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
			assertFalse(Intent.ACTION_CALL.equals(next.getAction()));
	}

	@Test
	public void transferOfACallThatEndedMeanwhileShowsTheError() {
		MainActivity main = bobInCall();
		View dialog = callDialog(main, "Alice Andersson");
		// The call ends on the server after the dialog has opened, so the blind transfer has
		// nothing to transfer and must report the error.
		calls("extension-2").clear();
		dialog.findViewById(R.id.transfer_blind).performClick();
		assertEquals(main.getString(R.string.call_dialog_transfer_error), toast());
	}
}
