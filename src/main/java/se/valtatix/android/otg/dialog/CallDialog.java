/*
 * Shows a dialog fragment that offers ways to call, or transfer a call to, a number passed in its
 * arguments. On creation it reads the logged-in extension and SIP info from the service cache. It
 * works out whether a single active call can be transferred and shows only the buttons that fit
 * that state and the stored call preference. Transfer buttons update the active call on a
 * background task and report the result in a toast; an attended transfer then opens a second
 * dialog to complete or cancel it. The other buttons pass the number to Utils helpers and close
 * the dialog.
 */
package se.valtatix.android.otg.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.android.otg.R;
import se.valtatix.android.otg.ServiceConnector;
import se.valtatix.android.otg.activity.MainActivity;
import se.valtatix.android.otg.utils.StatisticsHelper;
import se.valtatix.android.otg.utils.Utils;
import se.valtatix.api.internal.dto.ActiveCallDTO;
import se.valtatix.api.internal.dto.CallTransferDTO;
import se.valtatix.api.internal.dto.ExtensionDTO;
import se.valtatix.api.internal.dto.PhoneNumberDTO;
import se.valtatix.api.internal.entity.ActiveCallEntityKey;
import se.valtatix.api.internal.entity.ExtensionEntityKey;

/**
 * Handles dialogs for giving the user a choice of how to call a given number.
 *
 */
public class CallDialog extends DialogFragment {

	/**
	 * Argument key for the number to call. onCreateView reads the arguments bundle without a null
	 * check, so the caller must set it before showing the dialog.
	 */
	public final static String EXTRA_DATA = "EXTRA_DATA";
	private final static Logger LOG = LoggerFactory
			.getLogger(CallDialog.class);
	/**
	 * Fetched again in every onCreateView and may be null. The transfer handlers check it, but the
	 * SIP, through and dial-back handlers pass it to Utils as it is.
	 */
	private ServiceConnector mServices = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mServices = MainActivity.getServices();
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_call_dialog, container);
		// Defaults to "ask". The values tested below are "ask", "softphone", "direct", "autodial"
		// and "dialback"; with any other value every call button stays hidden and only the
		// transfer buttons can appear.
		final String callOption = Utils.getPreferenceString(getActivity(), "tvx-call-settings", "ask");
		final boolean ask = callOption.equals("ask");
		boolean hasSIPAccess = false;
		boolean hasDialback = false;
		boolean hasMexaFeature = false;
		// These stay null unless services are bound and an extension is logged in; a null state or
		// call list makes canTransfer false.
		ExtensionDTO.ExtensionState state = null;
		List<ActiveCallDTO> activeCalls = null;
		ExtensionEntityKey key = null;

		if (mServices != null && mServices.hasBoundServices() &&
		    mServices.getDataService().getCache().getLoggedInExtension() != null) {
			final ExtensionDTO logged_in_extension = mServices.getDataService()
			 .getCache().getLoggedInExtension();
			state = logged_in_extension.getState();
			activeCalls = logged_in_extension.getActiveCalls();
			key = logged_in_extension.getKey();

			hasDialback = Utils.hasMexaFeature(logged_in_extension);
			hasMexaFeature = Utils.hasMexaFeature(logged_in_extension);
		}
		// Transfer needs exactly one active call while the extension is IN_CALL. For example, two
		// active calls give false, which hides both transfer buttons and lets the call options
		// show instead.
		boolean canTransfer = state != null && activeCalls != null && activeCalls.size() == 1 && state == ExtensionDTO.ExtensionState.IN_CALL;

		// SIP access needs a cached username, password and server, all non-null. Unlike the block
		// above, this check does not require the services to be bound.
		if (mServices != null && mServices.getDataService() != null
			&& mServices.getDataService().getCache() != null
			&& mServices.getDataService().getCache().getSIPInfo() != null 
			&& mServices.getDataService().getCache().getSIPInfo().getCleartextUsername() != null 
			&& mServices.getDataService().getCache().getSIPInfo().getCleartextPassword() != null
			&& mServices.getDataService().getCache().getSIPInfo().getServer() != null) {
				hasSIPAccess = true;
		}

		Bundle bundle = getArguments();

		final String number = bundle.getString(CallDialog.EXTRA_DATA);

		// Needs to be final
		final List<ActiveCallDTO> list = activeCalls;
		// The handlers below act on this captured list and key, taken when the view was created.
		final ExtensionEntityKey ekey = key;
		// Set up onclick handlers for all the different alternatives, and
		// display them if this is enabled for the given user and given the
		// situation.

		Button blindTransfer = (Button) view.findViewById(R.id.transfer_blind);
		blindTransfer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {

				// Blind transfer needs a number and exactly one call. The transfer is attached to
				// the call object before the bound check, so if services are unbound nothing is
				// sent and the dialog stays open.
				if (mServices != null && number != null) {
					if (list != null && list.size() == 1) {
						final ActiveCallDTO activeCall = list.get(0);
						final CallTransferDTO callTransfer = new CallTransferDTO();
						final PhoneNumberDTO phoneNumber = new PhoneNumberDTO(number);
						callTransfer.setDestination(phoneNumber);

						callTransfer.setTransferType(CallTransferDTO.TransferType.BLIND);
						activeCall.setCallTransfer(callTransfer);
						StatisticsHelper.logTransferCallBlind(true);
						if (mServices.hasBoundServices()) {

							// The update runs off the main thread. Any exception is logged and
							// leaves the result null, which onPostExecute turns into the error
							// toast.
							new AsyncTask<Void, Void, ActiveCallDTO>() {
								@Override
								protected ActiveCallDTO doInBackground(
										Void... params) {
									ActiveCallDTO result = null;
									try {
										result = mServices
												.getDataService()
												.updateActiveCall(ekey,
														(ActiveCallEntityKey) activeCall.getKey(),
														activeCall);
									} catch (Exception ex) {
										LOG.error(
												"Updating active call resulted in error",
												ex);
									}
									return result;
								}

								@Override
								protected void onPostExecute(ActiveCallDTO result) {
									if (result != null) {
										Toast.makeText(
												v.getContext(),
												R.string.call_dialog_transfer_completed, Toast.LENGTH_LONG)
												.show();
									} else {
										Toast.makeText(
												v.getContext(),
												R.string.call_dialog_transfer_error, Toast.LENGTH_LONG)
												.show();
									}
									// The task can finish after the fragment has been removed;
									// dismissAllowingStateLoss also avoids an exception if the
									// activity state was already saved.
									if (isAdded()) {
										dismissAllowingStateLoss();
									}
								}
							}.execute();
						}
					}
				}
			}
		});

		if (canTransfer) {
			blindTransfer.setVisibility(View.VISIBLE);
		} else {
			blindTransfer.setVisibility(View.GONE);
		}

		Button attendedTransfer = (Button) view.findViewById(R.id.transfer);
		attendedTransfer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {

				if (mServices != null && number != null) {
					// This accepts any non-empty list and takes the first call, but the button is
					// only visible when canTransfer holds, so that list has one call. The transfer
					// starts in PENDING state until the follow-up dialog completes or cancels it.
					if (list != null && list.size() > 0) {
						final ActiveCallDTO activeCall = list.get(0);
						final CallTransferDTO callTransfer = new CallTransferDTO();
						final PhoneNumberDTO phoneNumber = new PhoneNumberDTO(number);
						callTransfer.setDestination(phoneNumber);

						callTransfer.setTransferType(CallTransferDTO.TransferType.ATTENDED);
						callTransfer.setAttendedTransferState(CallTransferDTO.AttendedTransferState.PENDING);
						activeCall.setCallTransfer(callTransfer);
						// Passes false to record this as a non-blind transfer.
						StatisticsHelper.logTransferCallBlind(false);
						if (mServices.hasBoundServices()){
							new
							AsyncTask<Void, Void, ActiveCallDTO>() {
								@Override
								protected ActiveCallDTO doInBackground(
										Void... params) {
									ActiveCallDTO result = null;
									try {
										result = mServices
												.getDataService()
												.updateActiveCall(ekey,
														(ActiveCallEntityKey) activeCall.getKey(),
														activeCall);
										// The service's return value is replaced by the local
										// call. Success here means the update did not throw, and
										// the follow-up dialog works on this local object and its
										// key.
										result = activeCall;
									} catch (Exception ex) {
										LOG.error(
												"Updating active call resulted in error",
												ex);
									}
									return result;
								}

								@Override
								protected void onPostExecute(ActiveCallDTO result) {
									if (result != null) {
										// Uses the clicked view's context because this fragment is
										// dismissed just after the follow-up dialog is shown.
										showAttendedCallDialog(v.getContext(), callTransfer, ekey,
												result).show();
									} else {
										Toast.makeText(
												v.getContext(),
												R.string.call_dialog_transfer_error,
												Toast.LENGTH_LONG)
												.show();
									}
									// Dismisses this choice dialog, while still added, whether or
									// not the update succeeded.
									if (isAdded()) {
										dismissAllowingStateLoss();
									}
								}
							}.execute();
						}
					}

				}
			}
		});

		if (canTransfer) {
			attendedTransfer.setVisibility(View.VISIBLE);
		} else {
			attendedTransfer.setVisibility(View.GONE);
		}

		view.findViewById(R.id.call_dialog_cancel).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
					}
				});

		Button sipChoice = (Button) view.findViewById(R.id.call_dialog_sip);
		sipChoice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.makeSIPCall(number, mServices, getActivity());
				dismiss();
			}
		});

		// SIP is offered when asking, no transfer is possible and SIP access exists. The
		// "softphone" preference shows it even during a transferable call. For example, with
		// "softphone", one IN_CALL call and full SIP info, both transfer buttons and the SIP
		// button are visible.
		if ((!canTransfer && ask && hasSIPAccess) || (hasSIPAccess && callOption.equals("softphone"))) {
			sipChoice.setVisibility(View.VISIBLE);
		} else {
			sipChoice.setVisibility(View.GONE);
		}

		Button callDirectly = (Button) view.findViewById(R.id.call_dialog_directly);
		callDirectly.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.call(getActivity(), number);
				dismiss();
			}
		});

		// Direct calling is hidden whenever a transfer is possible. The "direct" preference needs
		// no feature check.
		if (!canTransfer && (ask || callOption.equals("direct")))  {
			callDirectly.setVisibility(View.VISIBLE);
		} else {
			callDirectly.setVisibility(View.GONE);
		}

		Button mexaButton = (Button) view.findViewById(R.id.call_dialog_through);
		mexaButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.makeMexaCallOnThread(getActivity(), number, mServices);
				dismiss();
			}
		});
		// Same pattern as SIP: "autodial" shows this button whenever the feature is present, even
		// if a transfer is possible.
		if (((!canTransfer) && (ask && hasMexaFeature)) || ( (hasMexaFeature) && callOption.equals("autodial") ) )  {
			mexaButton.setVisibility(View.VISIBLE);
		} else {
			mexaButton.setVisibility(View.GONE);
		}

		Button callMe = (Button) view.findViewById(R.id.call_dialog_me);
		callMe.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// makeDialback reports success as a boolean. False shows the failure toast and
				// true a short waiting toast; the dialog closes either way.
				boolean value = Utils.makeDialback(number, mServices);
				if (!value) {
					Toast.makeText(getActivity(), R.string.call_dial_back_failure, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getActivity(), R.string.call_dial_back_waiting, Toast.LENGTH_SHORT).show();
				}
				dismiss();
			}
		});

		// The "dialback" preference shows this button without checking hasDialback, while "ask"
		// requires it.
		if (!canTransfer && ((ask && hasDialback) || callOption.equals("dialback"))) {
			callMe.setVisibility(View.VISIBLE);
		} else {
			callMe.setVisibility(View.GONE);
		}

		// Builds the title from the call title string, a space and the number; string
		// concatenation would print a null number as "null".
		getDialog().setTitle(getResources().getString(R.string.call_title) + " " + number);

		return view;
	}

	/**
	 * Builds, but does not show, the attended-transfer dialog; the caller calls show(). It is not
	 * cancelable, so the user must pick complete or cancel. Each button changes the state on the
	 * shared callTransfer object and sends the call again on a background task.
	 */
	private Dialog showAttendedCallDialog(final Context context, final CallTransferDTO callTransfer, final ExtensionEntityKey extensionEntityKey, final ActiveCallDTO activeCall) {
		return new AlertDialog.Builder(context)
				.setTitle(context.getText(R.string.call_transfer_attended_title))
				.setMessage(context.getText(R.string.call_transfer_attended))
				.setPositiveButton(R.string.call_transfer_attended_complete, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
							final int which) {
						new AsyncTask<Void, Void, ActiveCallDTO>() {
							@Override
							protected ActiveCallDTO doInBackground(Void... params) {
								ActiveCallDTO result = null;
								try {
									// Completing also requires a non-null extension key, which the
									// cancel path below does not check.
									if (mServices != null && mServices.hasBoundServices() && activeCall != null && extensionEntityKey != null) {
										// The state is set inside the guarded block, so it is only
										// changed when an update will actually be sent.
										callTransfer.setAttendedTransferState(CallTransferDTO.AttendedTransferState.COMPLETE);
										activeCall.setCallTransfer(callTransfer);
										result = mServices.getDataService()
												.updateActiveCall(extensionEntityKey, (ActiveCallEntityKey) activeCall.getKey(), activeCall);
									}
								} catch (Exception ex) {
									LOG.error(
											"Updating active call resulted in error",
											ex);
								}
								return result;
							}

							@Override
							protected void onPostExecute(ActiveCallDTO result) {
								if (result != null) {
									Toast.makeText(
											context,
											R.string.call_dialog_transfer_completed, Toast.LENGTH_LONG)
											.show();
								} else {
									Toast.makeText(
											context,
											R.string.call_dialog_transfer_error, Toast.LENGTH_LONG)
											.show();
								}

								// This dismisses the fragment, not the alert; the alert closes
								// itself when its button is clicked.
								dismiss();
							}
						}.execute();
					}
				})
				.setNegativeButton(R.string.call_transfer_attended_cancel, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
							final int which) {
						new AsyncTask<Void, Void, ActiveCallDTO>() {
							@Override
							protected ActiveCallDTO doInBackground(Void... params) {
								ActiveCallDTO result = null;
								try {
									if (mServices != null && mServices.hasBoundServices() && activeCall != null) {
										// Marks the pending transfer as cancelled and sends the
										// same call object back to the service.
										callTransfer.setAttendedTransferState(CallTransferDTO.AttendedTransferState.CANCEL);
										activeCall.setCallTransfer(callTransfer);
										result = mServices.getDataService()
												.updateActiveCall(extensionEntityKey, (ActiveCallEntityKey) activeCall.getKey(), activeCall);
									}
								} catch (Exception ex) {
									LOG.error(
											"Updating active call resulted in error",
											ex);
								}
								return result;
							}

							@Override
							protected void onPostExecute(ActiveCallDTO result) {
								// A non-null result is the service's reply, unlike the attended
								// start, which swaps in the local call.
								if (result != null) {
									Toast.makeText(
											context,
											R.string.call_dialog_transfer_cancelled, Toast.LENGTH_LONG)
											.show();
								} else {
									Toast.makeText(
											context,
											R.string.call_dialog_transfer_error, Toast.LENGTH_LONG)
											.show();
								}
								dismiss();
							}
						}.execute();
					}
				})
				.setCancelable(false)
				.create();
	}

}
