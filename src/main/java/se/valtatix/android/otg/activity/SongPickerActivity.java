/*
 * Shows the sounds for a queue, lets the user preview them by streaming, and returns the tapped
 * sound as the activity result. onCreate reads the queue, the profile, the preselected recording
 * PIN and the header texts from the extras, and the waiting extra chooses between two modes. Each
 * resume binds the services or reuses a connector that is still bound, then initializeGUI attaches
 * the adapter and starts a background task that fills the list. In welcome mode the sounds come
 * from the data service and an entry for no sound comes first; in waiting mode they come from the
 * queue's own settings. One media player is created when needed and released in onPause.
 */
package se.valtatix.android.otg.activity;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.android.otg.R;
import se.valtatix.android.otg.ServiceConnector;
import se.valtatix.android.otg.account.InternalApiDataReceiver;
import se.valtatix.android.otg.data.SoundDTOAdapter;
import se.valtatix.android.otg.utils.Utils;
import se.valtatix.api.internal.dto.ProfileDTO;
import se.valtatix.api.internal.dto.QueueDTO;
import se.valtatix.api.internal.dto.SoundDTO;

/**
 * Serves as its own list click listener and as the adapter's play and pause listener.
 */
public class SongPickerActivity extends ValtatixActivity implements AdapterView.OnItemClickListener, SoundDTOAdapter.PlayPauseListener
{
	public static final String EXTRA_HEADER_TEXT = "EXTRA_HEADER_TEXT";
	public static final String EXTRA_WAITING = "EXTRA_WAITING";
	public static final String EXTRA_QUEUE = "EXTRA_QUEUE";
	public static final String EXTRA_PROFILE = "EXTRA_PROFILE";
	public static final String EXTRA_HEADER_DESCRIPTION_TEXT = "EXTRA_HEADER_DESCRIPTION_TEXT";
	public static final String EXTRA_SELECTED_SONG_PIN = "EXTRA_SELECTED_SONG_PIN";

	private static final Logger LOG = LoggerFactory.getLogger(SongPickerActivity.class);

	ProfileDTO mProfileDTO;
	QueueDTO mQueueDTO;
	SoundDTOAdapter mSoundDTOAdapter;
	/**
	 * Entry added first in welcome mode; tapping it returns a null sound.
	 */
	SoundDTO emptySound;

	/**
	 * List shared with the adapter, so the task refills it in place and then notifies the adapter.
	 */
	private List<SoundDTO> soundDTOs = new ArrayList<>();
	/**
	 * Welcome mode is the default; only the presence of the waiting extra switches it.
	 */
	private Type type = Type.WELCOME;
	/**
	 * Recording PIN of the welcome sound chosen before, compared with each fetched sound to
	 * preselect it.
	 */
	private String pin = "";
	private String header = "";
	private String headerDescription = "";
	/**
	 * Created by the first play call and released in onPause, so at most one player exists at a
	 * time.
	 */
	private MediaPlayer mMediaPlayer;
	protected InternalApiDataReceiver mReceiver;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_queue_waiting_music);

		Bundle bundle = getIntent().getExtras();

		if(bundle != null)
		{
			mQueueDTO = (QueueDTO)bundle.getSerializable(EXTRA_QUEUE);
			mProfileDTO = (ProfileDTO)bundle.getSerializable(EXTRA_PROFILE);

			if(bundle.getString(EXTRA_SELECTED_SONG_PIN) != null)
			{
				pin = bundle.getString(EXTRA_SELECTED_SONG_PIN);
			}

			if(bundle.getString(EXTRA_HEADER_TEXT) != null)
			{
				header = bundle.getString(EXTRA_HEADER_TEXT);
			}

			// Only the presence of the extra matters; its string value is never read.
			if(bundle.getString(EXTRA_WAITING) != null)
			{
				type = Type.WAITING;

			}

			if(bundle.getString(EXTRA_HEADER_DESCRIPTION_TEXT) != null)
			{
				headerDescription = bundle.getString(EXTRA_HEADER_DESCRIPTION_TEXT);
				// An empty description keeps the help text already in the layout.
				if(!headerDescription.isEmpty())
				{
					TextView descriptionText = (TextView) findViewById(R.id.queue_waiting_sound_help_text_view);
					descriptionText.setText(headerDescription);
				}

			}
		}

		// The queue extra is required here, since it is read without a null check; a queue that
		// cannot be edited makes the adapter's buttons inactive.
		mSoundDTOAdapter = new SoundDTOAdapter(this, soundDTOs, this, (type==Type.WAITING));
		mSoundDTOAdapter.setInactiveButtons(!mQueueDTO.getEditable() ? true : false);

	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The player is stopped if it is playing and then released; the next play call creates a
		// new one.
		if(mMediaPlayer != null)
		{
			if(mMediaPlayer.isPlaying())
			{
				mMediaPlayer.stop();
			}

			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	@Override
	protected void onResume()
	{
		// Runs on every resume, so the list is reloaded each time.
		setupDataService();

		Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
		startRefresherThread(getClass().getName());
		refreshContext();
		super.onResume();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (mReceiver != null)
		{
			try
			{
				// Unregistering can throw if the receiver was never registered, so the exception
				// is caught and printed.
				unregisterReceiver(mReceiver);
			}
			catch (RuntimeException rex)
			{
				rex.printStackTrace();
			}

		}
	}

	/**
	 * Returns a data receiver that handles no updates.
	 *
	 * @return the data receiver for this activity
	 */
	protected InternalApiDataReceiver initializeDataReceiver()
	{
		return new InternalApiDataReceiver(){};
	}

	//Returns selected sound to the activity from which SongPickerActivity was called
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Users who cannot edit the queue only get a message, and no result is set.
		if(!mQueueDTO.getEditable())
		{
			Snackbar.make(findViewById(android.R.id.content), getString(R.string.only_administrators), Snackbar.LENGTH_LONG).show();

		}
		else
		{
			SoundDTO soundDTO = (SoundDTO) mSoundDTOAdapter.getItem(position);
			if (soundDTO != null)
			{
				mSoundDTOAdapter.setSelectedSound(soundDTO);
			}

			mSoundDTOAdapter.notifyDataSetChanged();

			Intent resultIntent = new Intent();

			//The 1st sound is the emptySound at which we default it to null
			if(soundDTO.equals(emptySound))
			{
				soundDTO = null;
			}

			// The sound goes under the SOUND key; null means no sound is chosen.
			resultIntent.putExtra("SOUND", soundDTO);
			setResult(RESULT_OK, resultIntent);


			finish();
		}

	}

	/**
	 * Reuses the player, stopping and resetting it as needed, points it at the sound's playback
	 * path with the session id sent as a cookie, and prepares it asynchronously. Playback starts,
	 * and the adapter marks the sound as playing, only when preparation finishes. A sound with no
	 * playback path is ignored.
	 */
	@Override
	public void play(final SoundDTO soundDTO)
	{
		if(soundDTO.getPlaybackURL() != null)
		{
			if(mMediaPlayer == null)
			{
				mMediaPlayer = new MediaPlayer();
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			}
			else
			{
				if(mMediaPlayer.isPlaying())
				{
					mMediaPlayer.stop();
					// reset returns the player to its idle state, which setDataSource requires.
					mMediaPlayer.reset();
				}
				else
				{
							mMediaPlayer.reset();
				}
			}
			String url = "https://www1.media-host.example/" + soundDTO.getPlaybackURL();

			// Session cookie to be able to access protected resource
			String currentSessionID = Utils.getMultiProcessSharedPreferences(getApplicationContext()).getString("tvx-session", null);

			// Parse url
			Uri uri = Uri.parse(url);
			HashMap<String, String> headers = new HashMap<String, String>();
			// The session id from shared preferences is sent as a cookie header so the protected
			// stream can be fetched.
			headers.put("Cookie", "JSESSIONID=" + currentSessionID);

			try
			{
				mMediaPlayer.setDataSource(getApplicationContext(), uri, headers);

				mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener()
				{
					@Override
					public void onBufferingUpdate(MediaPlayer mp, int percent)
					{
						// TODO: set visual feedback etc when clicking play button
					}
				});
				mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
				{
					@Override
					public void onPrepared(MediaPlayer mp)
					{
						mp.start();
						// The row is marked as playing only after start, so its state follows real
						// playback.
						mSoundDTOAdapter.setPlayingSound(soundDTO);
						mSoundDTOAdapter.notifyDataSetChanged();
					}
				});

				mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
				{
					@Override
					public void onCompletion(MediaPlayer mp)
					{

						// When playback ends, no sound is marked as playing.
						mSoundDTOAdapter.setPlayingSound(null);
						mSoundDTOAdapter.notifyDataSetChanged();
					}
				});
				// Preparing asynchronously keeps the network fetch off the UI thread.
				mMediaPlayer.prepareAsync();

			}
			catch(IOException ioEX)
			{
				ioEX.printStackTrace();
			}
		}
	}

	/**
	 * Pauses only when something is playing and clears the playing mark; the next play call resets
	 * the player anyway.
	 */
	@Override
	public void pause(SoundDTO soundDTO)
	{
		if(mMediaPlayer != null)
		{
			if(mMediaPlayer.isPlaying())
			{
				mMediaPlayer.pause();
				mSoundDTOAdapter.setPlayingSound(null);
				mSoundDTOAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		Intent returnIntent = new Intent();
		setResult(RESULT_CANCELED,returnIntent);

		finish();
	}

	private void setupDataService()
	{
		// A connector that is still bound is reused and the GUI is built at once; otherwise the
		// services are bound and the GUI is built from the completion callback on the UI thread.
		if(mServices != null && mServices.hasBoundServices())
		{
			initializeGUI();
		}
		else
		{
			mServices = new ServiceConnector(getApplicationContext())
			{
				@Override
				public void setupComplete()
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							initializeGUI();
						}
					});
				}
			};
			mServices.doBindServices();
		}
	}

	private void initializeGUI()
	{
		ListView listView = (ListView)findViewById(R.id.listView);
		listView.setAdapter(mSoundDTOAdapter);
		listView.setOnItemClickListener(this);

		updateOfflineStatus(false);
		initActionBar(true);

		// Runs on every resume that reaches here; soundDTOs is rebuilt each time.
		new GetSoundsTask().execute();

	}

	/**
	 * Builds the same custom bar as the other pickers. The header replaces the title only when it
	 * is non-empty, and the edit area is INVISIBLE, so it keeps its space.
	 */
	protected void initActionBar(boolean online)
	{
		mActionBar = getSupportActionBar();
		//inactivate title
		mActionBar.setDisplayHomeAsUpEnabled(false);
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayShowTitleEnabled(false);


		LayoutInflater inflater = getLayoutInflater();
		View actionBarView = inflater.inflate(R.layout.ab_activity_custom, null);

		View backPressArea = actionBarView.findViewById(R.id.back_press_area);
		ImageView backImage = (ImageView) actionBarView.findViewById(R.id.actionbar_back_image);

		backImage.setVisibility(View.VISIBLE);
		View.OnClickListener backListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		};

		backImage.setOnClickListener(backListener);
		backPressArea.setOnClickListener(backListener);


		if(!header.isEmpty())
		{
			TextView statusText = (TextView) actionBarView.findViewById(R.id.actionbar_lvl2_text);
			statusText.setText(header);
		}


		TextView opNote = (TextView) actionBarView.findViewById(R.id.actionbar_operator_note);
		opNote.setVisibility(View.GONE);

		LinearLayout editPressArea = (LinearLayout)actionBarView.findViewById(R.id.edit_press_area);
		editPressArea.setVisibility(View.INVISIBLE);
		mActionBar.setCustomView(actionBarView);
		mActionBar.setDisplayShowCustomEnabled(true);

		final Toolbar parent = (Toolbar) mActionBar.getCustomView().getParent();
		parent.setContentInsetsAbsolute(0, 0);

		updateOfflineStatus(!online);
	}

	@Override
	public void fetchAndUpdateCurrentContext()
	{
		// Do nothing - not needed for the moment
	}

	/**
	 * Loads the sounds off the UI thread, then back on the UI thread rebuilds the shared list and
	 * preselects the current sound.
	 */
	private class GetSoundsTask extends AsyncTask<Void, Void, Void>
	{
		List<SoundDTO> sounds;
		@Override
		protected Void doInBackground(Void... params)
		{
			if(type == Type.WELCOME)
			{
				// Welcome mode asks the data service; waiting mode reads the sounds already held
				// in the queue settings.
				sounds = mServices.getDataService().fetchSounds(true, true);
			}
			else
			{
				sounds = mQueueDTO.getSettings().getWaitingSounds();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			// The list is cleared first, so a run on a later resume does not add duplicate rows.
			soundDTOs.clear();

			if(type == Type.WELCOME)
			{
				//This amends an additional sound object called "emptySound"
				//The only purpose of this is to represent that none of the sounds are active
				//By doing this the user may unselect the active sound, which returns null as the result
				emptySound = new SoundDTO();
				emptySound.setName(getString(R.string.queue_no_welcoming_sound));
				soundDTOs.add(emptySound);
			}

			for(SoundDTO soundDTO : sounds)
			{

				soundDTOs.add(soundDTO);
				if(type == Type.WELCOME)
				{
					// In welcome mode, the sound whose recording PIN equals the passed PIN is
					// preselected.
					if(soundDTO.getRecordingPIN().equals(pin))
					{
						mSoundDTOAdapter.setSelectedSound(soundDTO);
					}
				}
				else
				{
					// In waiting mode, the match is on the key of the queue's current waiting
					// sound.
					if(mQueueDTO.getWaitingSound().getKey().equals(soundDTO.getKey()))
					{
						mSoundDTOAdapter.setSelectedSound(soundDTO);
					}
				}
			}

			mSoundDTOAdapter.notifyDataSetChanged();

		}
	}

	/**
	 * Chooses where the sounds come from and how the preselected sound is matched.
	 */
	public enum Type
	{
		WAITING,
		WELCOME
	}

}
