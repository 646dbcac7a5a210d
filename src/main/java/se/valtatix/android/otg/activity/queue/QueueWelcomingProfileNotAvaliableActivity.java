/*
 * Edits what happens to calls for one queue profile that is not available: either forward to a
 * number or play a sound and hang up. Both choices are stored in the profile's call-forwarding
 * redirect, as the picked number or as a number built from the picked sound's recording PIN. Two
 * toggles act as a radio pair: tapping the unchecked option flips them and opens the matching
 * picker, and tapping the detail row reopens the picker for the current mode. A picker result
 * updates the profile in memory, redraws through setType and is saved to the server in the
 * background; a cancel redraws from the unchanged profile.
 */
package se.valtatix.android.otg.activity.queue;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.android.otg.R;
import se.valtatix.android.otg.activity.NumberPickerActivity;
import se.valtatix.android.otg.activity.SongPickerActivity;
import se.valtatix.android.otg.activity.ValtatixActivity;
import se.valtatix.android.otg.utils.SoundHelper;
import se.valtatix.android.otg.utils.StatisticsHelper;
import se.valtatix.api.internal.dto.NumberDTO;
import se.valtatix.api.internal.dto.ProfileCallForwardingDTO;
import se.valtatix.api.internal.dto.ProfileDTO;
import se.valtatix.api.internal.dto.QueueDTO;
import se.valtatix.api.internal.dto.SoundDTO;
import se.valtatix.api.internal.entity.QueueEntityKey;

public class QueueWelcomingProfileNotAvaliableActivity extends ValtatixActivity implements  View.OnClickListener
{
	private final static Logger LOG = LoggerFactory.getLogger(QueueWelcomingProfileNotAvaliableActivity.class);
	
	public static final String EXTRA_DATA_PROFILE = "DATA_PROFILE";
	public static final String EXTRA_DATA_QUEUE = "DATA_QUEUE";
	/**
	 * Read from the intent and edited in place by picker results; every redraw in setType is
	 * derived from it.
	 */
	private ProfileDTO mProfileDTO;

	private RelativeLayout forwardingLayout;
	private RelativeLayout playLayout ;
	private QueueDTO mQueueDTO;

	TextView selected_song_or_number;
	LinearLayout song_or_number_layout;
	TextView song_or_number;
	TextView setting;
	private ProfileCallForwardingDTO mProfileCallForwardingDTO;
	/**
	 * Always set as opposite pairs, so exactly one of forwarding and play is checked.
	 */
	private ToggleButton forwarding;
	private ToggleButton	play;
	/**
	 * Shows "-" when no redirect or no redirect number is set. Assumes getCallForwarding() is non-null.
	 */
	private String getRedirectNumber(ProfileDTO profile)
	{
		return profile.getCallForwarding().getRedirect() != null && profile.getCallForwarding().getRedirect().getNumber() != null ?  profile.getCallForwarding().getRedirect().getNumber().toString() : "-";
	}
	
	/**
	 * Sets both toggles, the mode text and the detail label from the profile. In sound mode the
	 * detail value arrives later from GetSoundsTask, so it keeps its previous text until then.
	 */
	private void setType(ProfileDTO profile)
	{
		if (SoundHelper.isForward(profile))
		{
			forwarding.setChecked(true);
			play.setChecked(false);
			
			setting.setText(getString(R.string.queue_forward_call));
			selected_song_or_number.setText(getRedirectNumber(profile));
			song_or_number.setText(getString(R.string.number));
		}
		else
		{
			forwarding.setChecked(false);
			play.setChecked(true);
			
			
			setting.setText(getString(R.string.queue_play_sound_and_hangup));
			song_or_number.setText(getString(R.string.queue_welcoming_sound));
			
			new GetSoundsTask().execute();
		}
	}
	
	/**
	 * Loads the sound list off the UI thread, then on the UI thread shows the name of the sound
	 * whose PIN matches the profile's.
	 */
	private class GetSoundsTask extends AsyncTask<Void, Void, Void>
	{
		List<SoundDTO> sounds;
		
		@Override
		protected Void doInBackground(final Void... voids)
		{
			sounds = mServices.getDataService().fetchSounds(true, true);
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			SoundDTO sound = SoundHelper.getSound(SoundHelper.getPIN(mProfileDTO), sounds);
			// If no sound matches, the detail text is left unchanged.
			if (sound != null)
				selected_song_or_number.setText(sound.getName().toString());
		}
	}
	
	/**
	 * The profile must be read before setType and initActionBar, which both read it, and the views
	 * must be found before setType writes to them. The profile extra and its call forwarding are
	 * expected to be non-null.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		final Intent intent = getIntent();
		mProfileDTO = (ProfileDTO)intent.getSerializableExtra(EXTRA_DATA_PROFILE);

		mQueueDTO = (QueueDTO) intent.getSerializableExtra(EXTRA_DATA_QUEUE);

		mProfileCallForwardingDTO = mProfileDTO.getCallForwarding();
		
		setContentView(R.layout.activity_queue_profile_not_avaliabe);
	
		forwarding  = (ToggleButton) findViewById(R.id.activity_queue_welcoming_profile_not_avaliable_forward);
		play =(ToggleButton)findViewById(R.id.activity_queue_welcoming_profile_not_avaliable_play);
		forwardingLayout = (RelativeLayout)findViewById(R.id.activity_queue_welcoming_profile_not_avaliable_forward_container);
		playLayout = (RelativeLayout) findViewById(R.id.activity_queue_welcoming_profile_not_avaliable_play_container);
		forwardingLayout.setOnClickListener(this);
		playLayout.setOnClickListener(this);

		setting = (TextView) findViewById(R.id.activity_queue_welcoming_profile_not_avaliable_setting);
		song_or_number = (TextView)findViewById(R.id.activity_queue_welcoming_profile_not_avaliable_song_or_number);
		selected_song_or_number = (TextView)findViewById(R.id.activity_queue_welcoming_profile_not_avaliable_selected_song_or_number);
		
		song_or_number_layout = (LinearLayout)findViewById(R.id.activity_queue_welcoming_profile_not_avaliable_song_or_number_layout);
		
		setType(mProfileDTO);
		song_or_number_layout.setOnClickListener(this);
		initActionBar(true);
	}
	
	/**
	 * These request codes tell onActivityResult which picker returned.
	 */
	static final int PICK_CONTACT_REQUEST = 1;
	static final int PICK_SONG_REQUEST = 2;
	@Override
	public void fetchAndUpdateCurrentContext()
	{
		LOG.error("Unimplemented");
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		if (requestCode == PICK_CONTACT_REQUEST)
		{
			if (resultCode == RESULT_OK)
			{
				NumberDTO numberDTO = (NumberDTO) data.getExtras().getSerializable("NUMBER");
				// The chosen number becomes the redirect, which is what sets the profile to
				// forward mode.
				mProfileDTO.getCallForwarding().setRedirect(numberDTO);

				StatisticsHelper.logQueueEditProfileWelcomeMessage("Number");

				setType(mProfileDTO);
				updateProfile(mProfileDTO);
			}
		}
		else if (requestCode == PICK_SONG_REQUEST)
		{
			if (resultCode == RESULT_OK)
			{
				SoundDTO soundDTO = (SoundDTO) data.getExtras().getSerializable("SOUND");

				StatisticsHelper.logQueueEditProfileWelcomeMessage("Sound");

				// A null sound clears the redirect; otherwise the sound's recording PIN is
				// converted into a redirect number.
				if (soundDTO == null)
					mProfileDTO.getCallForwarding().setRedirect(null);
				else
				{
					NumberDTO numberDTO = new NumberDTO();
					numberDTO.setNumber(SoundHelper.getNumberFromPin(soundDTO.getRecordingPIN()));
					mProfileDTO.getCallForwarding().setRedirect(numberDTO);
				}


				setType(mProfileDTO);
				updateProfile(mProfileDTO);
			}
		}

		// onClick flips the toggles before opening a picker, so a cancel must restore them from
		// the profile, which the cancel left untouched.
		if (resultCode == RESULT_CANCELED)
		{
			setType(mProfileDTO);
		}
	}
	
	/**
	 * Saves the profile under the queue's key on a background task; the returned profile is
	 * discarded, a missing data service skips the call, and exceptions are only printed.
	 */
	private void updateProfile(ProfileDTO profileDTO)
	{
		AsyncTask<ProfileDTO, ProfileDTO, ProfileDTO> update = new AsyncTask<ProfileDTO, ProfileDTO, ProfileDTO>()
				{
					@Override
					protected ProfileDTO doInBackground(final ProfileDTO... profileDTOs)
					{
				
						ProfileDTO dto = null;
						try
						{
							if (profileDTOs != null && profileDTOs.length > 0 && getDataService() != null)
							dto = getDataService().updateQueueProfile((QueueEntityKey)mQueueDTO.getKey(),profileDTOs[0]);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
					return dto;
				}
				
			};
				// The thread-pool executor lets this run alongside other tasks instead of waiting
				// behind them in the default serial queue.
				update.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, profileDTO);
			
	}

	/**
	 * Tapping an option that is already checked does nothing; only switching modes opens a picker.
	 */
	@Override
	public void onClick(View v)
	{
		if (v.getId() == forwardingLayout.getId())
		{
			if (!forwarding.isChecked())
			{
				forwarding.setChecked(true);
				play.setChecked(false);
				pickContact();
			}
		}
	
		if (v.getId() == playLayout.getId())
		{
			if (!play.isChecked())
			{
				play.setChecked(true);
				forwarding.setChecked(false);	
				pickSong();
			}
		}
			
		// The detail row opens the picker for whichever mode is checked, so the user can change
		// the number or sound without switching modes.
		if (v.getId() == song_or_number_layout.getId())
		{
			if (forwarding.isChecked())
				pickContact();
			else
				pickSong();
		}
	}
	
	private void pickContact()
	{
		Intent i = new Intent(this, NumberPickerActivity.class);
		i.putExtra("EXTRA_HEADER_TEXT", mProfileDTO.getDescription());
		startActivityForResult(i, PICK_CONTACT_REQUEST);
	}
	
	/**
	 * Passes the profile's current PIN, the queue and the profile to the picker, which replies
	 * with a SOUND extra.
	 */
	private void pickSong()
	{
		Intent i = new Intent(this, SongPickerActivity.class);
		i.putExtra("EXTRA_HEADER_TEXT", getString(R.string.queue_select_sound));
		i.putExtra("EXTRA_HEADER_DESCRIPTION_TEXT", getString(R.string.queue_select_welcoming_sound_description_closed));
		String tmp = SoundHelper.getPIN(mProfileDTO);
		i.putExtra("EXTRA_SELECTED_SONG_PIN", tmp);
		i.putExtra("EXTRA_QUEUE", mQueueDTO);
		i.putExtra("EXTRA_PROFILE", mProfileDTO);

		startActivityForResult(i, PICK_SONG_REQUEST);
	}
	
	/**
	 * Builds a custom bar titled with the profile's description; the back arrow and back area both
	 * call onBackPressed.
	 */
	protected void initActionBar(boolean isOnline)
	{
		// ActionBar
		mActionBar = getSupportActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(false);
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayShowTitleEnabled(false);
		View actionBarView = getLayoutInflater().inflate(R.layout.ab_activity_custom, null);
		final View backPressArea = actionBarView.findViewById(R.id.back_press_area);
		final ImageView back = (ImageView) actionBarView.findViewById(R.id.actionbar_back_image);
		back.setVisibility(View.VISIBLE);
		View.OnClickListener l = new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		};
		back.setOnClickListener(l);
		backPressArea.setOnClickListener(l);
		
			((TextView)actionBarView.findViewById(R.id.actionbar_operator_note)).setVisibility(View.GONE);
			((LinearLayout)actionBarView.findViewById(R.id.edit_press_area)).setVisibility(View.INVISIBLE);
		
		TextView statusText = ((TextView) actionBarView.findViewById(R.id.actionbar_lvl2_text));
		statusText.setText(mProfileDTO.getDescription());

		mActionBar.setCustomView(actionBarView);
		mActionBar.setDisplayShowCustomEnabled(true);
		((Toolbar)mActionBar.getCustomView().getParent()).setContentInsetsAbsolute(0,0);

		// Takes an online flag and passes its negation as the offline status.
		updateOfflineStatus(!isOnline);
	}
}
