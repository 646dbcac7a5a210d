/*
 * Renders one conference as an inflated layout that shows its PIN, its E.164 number, an
 * open/closed status, a call button, an invite button, an activate toggle and a list of members,
 * and it forwards user actions to a single ConferenceListener. createConferenceView builds the
 * widgets and must run before setConference, setStatusFromState or requestConferenceStateChange,
 * because those methods dereference the widget and adapter fields it fills.
 * requestConferenceStateChange pushes the conference to the data service on a background task. On
 * failure it flips the toggle and the conference state back, then redraws the status from the
 * conference.
 */
package se.valtatix.android.otg.activity.view;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.Serializable;

import se.valtatix.android.otg.R;
import se.valtatix.android.otg.account.InternalApiDataService;
import se.valtatix.android.otg.activity.ConferenceActivity;
import se.valtatix.android.otg.data.Listable;
import se.valtatix.android.otg.data.ValtatixListAdapter;
import se.valtatix.android.otg.fragments.ValtatixFragment;
import se.valtatix.android.otg.fragments.listeners.ValtatixListener;
import se.valtatix.api.internal.dto.ConferenceDTO;
import se.valtatix.api.internal.dto.ConferenceMemberDTO;

public class ConferenceView {
	/**
	 * Conference passed to the constructor; call and sendInvite read its number and PIN, and
	 * setConference renders its argument without storing it here.
	 */
	private ConferenceDTO mConference = null;

	/**
	 * Only one listener is held; addListener replaces any earlier one, and while it is null every
	 * button action is dropped.
	 */
	private ConferenceListener mConferenceListener = null;
	private Button mCallConference = null;
	private Button sendInviteButton = null;
    private TextView mPinCode = null;
    private TextView mNumber = null;
    private TextView mStatusText = null;

    private ToggleButton conferenceActiveSwitch =null;

	private ListView conferenceMembersList = null;
	private ValtatixListAdapter mMembersAdapter = null;

    /**
     * Callbacks through which the view hands user actions to its host; line and pin are the
     * conference's E.164 number and PIN.
     */
    public interface ConferenceListener {
        public void callConference(String line, String pin);
        public void activateConference(boolean flag);
        public void inviteToConference(String line, String pin);
        public void showInfo(int type, Serializable obj);
    }

	public void addListener(ConferenceListener listener) {
		mConferenceListener = listener;
	}
	
	public ConferenceView(ConferenceDTO conference) {
		mConference = conference;
	}

	/**
	 * Inflates with a null parent, looks up each widget, wires the click handlers and the member
	 * adapter, then fills everything from the constructor's conference. Returns the root view for
	 * the caller to attach.
	 */
	public View createConferenceView(final ConferenceActivity a, LayoutInflater inflater) {
		final View conferenceView = inflater.inflate(R.layout.view_conference, null);

		mCallConference 				= (Button) 			conferenceView.findViewById(R.id.conference_call);
		mPinCode 						= (TextView) 		conferenceView.findViewById(R.id.conference_pincode_text);
		mStatusText 					= (TextView) 		conferenceView.findViewById(R.id.conference_open_text);
		mNumber 						= (TextView) 		conferenceView.findViewById(R.id.conference_number_text);
		

	
		mCallConference.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				call();
			}
		});

		sendInviteButton 				= (Button)          conferenceView.findViewById(R.id.conference_send_invite);
		sendInviteButton.setCompoundDrawablesWithIntrinsicBounds(a.getResources().getDrawable(R.drawable.ic_add_circle_white_48dp),null,null,null);
		sendInviteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendInvite();
            }
        });

		conferenceActiveSwitch 			= (ToggleButton)    conferenceView.findViewById(R.id.conference_switch);
		conferenceActiveSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A ToggleButton has already flipped its checked state when onClick runs, so this
                // is the newly chosen state, not the previous one.
                boolean wasChecked =  (((ToggleButton)v).isChecked());
                // Blocks repeated taps while the change is pending; setStatusFromState turns the
                // switch back on once the conference has a non-null state.
                v.setEnabled(false);
                onConferenceActivateChange(wasChecked);
            }
        });
        conferenceActiveSwitch.setEnabled(true);

		conferenceMembersList 			= (ListView)         conferenceView.findViewById(R.id.conference_members_list);
		// With no members, the ListView shows the emptyElement view in place of rows.
		conferenceMembersList.setEmptyView(conferenceView.findViewById(R.id.emptyElement));
		mMembersAdapter = new ValtatixListAdapter(a);
		mMembersAdapter.addItemClickedListener(new ValtatixListener() {
			@Override
			public void actionForItem(Serializable type) {
				// Tapping a member row passes that row's item to the host with the fixed type 1.
				if (mConferenceListener != null) {
					mConferenceListener.showInfo(1, type);
				}
			}

			@Override
			public void infoForItem(Serializable type) {
			}

			@Override
			public void filteredList() {
			}

			@Override
			public void requestRefresh(ValtatixFragment.FragmentType fragmentType) {
			}

            @Override
            public void settingChanged(String settingName) {
                //do nothing
            }
        });

		conferenceMembersList.setAdapter(mMembersAdapter);
		// Fills the widgets right away, so a null conference from the constructor leaves them in
		// their layout defaults.
		setConference(a, mConference);
		return conferenceView;
	}

	/**
	 * Does nothing for a null conference. Otherwise it rebuilds the member list from scratch, so
	 * members from an earlier call do not linger, then sets the PIN, number and status.
	 */
	public void setConference(Context context, ConferenceDTO conference) {
		if(conference != null){
			mMembersAdapter.clear();
			for (ConferenceMemberDTO member : conference.getConferenceMembers()) {
				mMembersAdapter.addObject(new Listable.ConferenceMemberListable(member));
			}
			// Makes the ListView drop and redraw its rows after the adapter contents were
			// replaced.
			mMembersAdapter.notifyDataSetInvalidated();
			mPinCode.setText(conference.getPin());
			mNumber.setText(conference.getNumber().getE164());

			setStatusFromState(context, conference);
		}
	}

	private void call() {
		if (mConference != null && mConferenceListener != null) {
			mConferenceListener.callConference(mConference.getNumber().getE164(), mConference.getPin());
		}
	}

    private void sendInvite() {
		if (mConferenceListener != null && mConference != null) {
			mConferenceListener.inviteToConference(mConference.getNumber().getE164(), mConference.getPin());
        }
    }

	private void onConferenceActivateChange(boolean wasChecked) {
		if (mConferenceListener != null) {
			mConferenceListener.activateConference(wasChecked);
		}
	}

	/**
	 * The update runs on a background thread, and the result is applied on the UI thread in
	 * onPostExecute. With a null data service nothing runs, and the switch stays disabled from the
	 * click.
	 */
	public void requestConferenceStateChange(final Context context, final InternalApiDataService mDataService, final ConferenceDTO conference) {
		if (mDataService != null) {
			new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
				}

				@Override
				protected Boolean doInBackground(Void... params) {
					// Any exception counts as a failed update, so it is printed and not rethrown.
					try {
						mDataService.updateConference(conference);
					} catch (Exception ex) {
						ex.printStackTrace();
						return false;
					}
					return true;
				}

				@Override
				protected void onPostExecute(Boolean success) {
					super.onPostExecute(success);
					if (!success) {
						// update failed: revert the state and the switch
						conference.setState(!conferenceActiveSwitch.isChecked() ? ConferenceDTO.ConferenceState.open : ConferenceDTO.ConferenceState.closed);
						conferenceActiveSwitch.setChecked(!conferenceActiveSwitch.isChecked());
					}
					// Runs on success and on failure, which also re-enables the switch after the
					// click disabled it.
					setStatusFromState(context, conference);
				}
			}.execute();
		}
	}

	/**
	 * An open state enables calling and checks the switch. Any other non-null state disables
	 * calling and unchecks it. A null state only clears the status text and leaves the buttons as
	 * they were.
	 */
	public void setStatusFromState(Context context, ConferenceDTO conference){
		if (conference.getState() == null){
            mStatusText.setText("");
        } else if (conference.getState().compareTo(ConferenceDTO.ConferenceState.open) == 0) {
            mStatusText.setText(context.getString(R.string.conference_status_open));
            mCallConference.setEnabled(true);
        } else {
            mStatusText.setText(context.getString(R.string.conference_status_closed));
            mCallConference.setEnabled(false);
        }

		if(conference.getState() != null) {
			conferenceActiveSwitch.setEnabled(true);

			if (conference.getState().compareTo(ConferenceDTO.ConferenceState.open) == 0) {
				conferenceActiveSwitch.setChecked(true);
			} else {
				conferenceActiveSwitch.setChecked(false);
			}
		}
	}

	/**
	 * Safe to call before createConferenceView: it only redraws the list once the adapter exists.
	 */
	public void refresh() {
		if (mMembersAdapter != null) {				
			mMembersAdapter.notifyDataSetInvalidated();
		}		
	}

}
