/*
 * Shows a queue's welcome settings as a list with one (label, action) row per queue profile, or a
 * single "open" row when the queue has no profiles. The rows and their adapter are built only on
 * the first setQueueInfo call with a queue; later calls only refresh them. Tapping row 0 opens
 * SongPickerActivity with request code 1, and its result rewrites row 0 and saves the chosen
 * welcome sound to the server in the background. Tapping any other row opens the profile's own
 * settings screen.
 */
package se.valtatix.android.otg.activity.queue;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.android.otg.R;
import se.valtatix.android.otg.account.InternalApiDataReceiver;
import se.valtatix.android.otg.activity.SongPickerActivity;
import se.valtatix.android.otg.data.KeyValueAdapter;
import se.valtatix.android.otg.utils.SoundHelper;
import se.valtatix.api.internal.dto.ProfileDTO;
import se.valtatix.api.internal.dto.QueueDTO;
import se.valtatix.api.internal.dto.SoundDTO;

public class QueueWelcomingActivity extends QueueActivity
{
	private final static Logger LOG = LoggerFactory.getLogger(QueueWelcomingActivity.class);
	
	private View mSettingsPressArea;
	/**
	 * A non-null value means the rows and adapter already exist, so later setQueueInfo calls skip
	 * the rebuild and only refresh.
	 */
	private AtomicReference<KeyValueAdapter> mAdapter = new AtomicReference<KeyValueAdapter>();
	/**
	 * Captured on the first build; list position i maps to profiles.get(i), which the click
	 * handler depends on.
	 */
	private List<ProfileDTO> profiles;

	/**
	 * One (label, action text) pair per list row, in display order; updateAvaliableProfile
	 * replaces entry 0 after a sound is picked.
	 */
	List<Pair<String, String>> settings;
	
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_queue_welcoming);
	}
	
	@Override
	protected void initActionBar(QueueDTO queue, boolean online)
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
		// The arrow and its surrounding press area share one listener, so a tap on either acts as
		// back.
		View.OnClickListener l = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		};
		back.setOnClickListener(l);
		backPressArea.setOnClickListener(l);
		
		TextView actionbarSubText = ((TextView) actionBarView.findViewById(R.id.actionbar_lvl2_text));
		actionbarSubText.setText(R.string.queue_welcoming_message);

		((TextView)actionBarView.findViewById(R.id.actionbar_operator_note)).setVisibility(View.GONE);
		

		mSettingsPressArea = actionBarView.findViewById(R.id.edit_press_area);
		// INVISIBLE rather than GONE hides the edit area but keeps its space in the bar layout.
		mSettingsPressArea.setVisibility(View.INVISIBLE);
		mActionBar.setCustomView(actionBarView);
		mActionBar.setDisplayShowCustomEnabled(true);
		((Toolbar)mActionBar.getCustomView().getParent()).setContentInsetsAbsolute(0,0);

		// The parameter means online while the call takes an offline flag, hence the negation.
		updateOfflineStatus(!online);
	}
	
	
	@Override
	protected void setQueueInfo(final QueueDTO queueDTO)
	{
		final ListView listView = (ListView) findViewById(R.id.activity_queue_welcoming_list);

		// A null queue leaves the list exactly as it was.
		if (queueDTO != null)
		{
			if (mAdapter.get() == null)
			{
				settings = new LinkedList<Pair<String, String>>();
				profiles = queueDTO.getProfiles();
				
				if (profiles != null && profiles.size() > 0)
				{
					// Example: an available profile and a welcome sound named Jingle give the row
					// (description, Jingle); an unavailable, non-forwarding profile gives
					// (description, play-and-hang-up text).
					for (ProfileDTO profile : profiles)
					{
						String actionstring = "";
						if (profile.getAvailable())
						{
							if (queueDTO.getWelcomeSound() != null) // Open	
							{
								actionstring = queueDTO.getWelcomeSound().getName();
							}
							else
								actionstring = getString(R.string.queue_no_welcoming_sound);
						}
						else
						{
							// For an unavailable profile, the row shows which behaviour
							// SoundHelper.isForward reports instead of the welcome sound.
							if (SoundHelper.isForward(profile))
							{
								actionstring = getString(R.string.queue_forward_call);
							}
							else
								actionstring = getString(R.string.queue_play_sound_and_hangup);
						}
						settings.add(new Pair<String, String>(profile.getDescription(),actionstring));
					}
				}
				else
				{
					
					// With no profiles there is one row, labelled with the open string, showing
					// the queue's welcome sound.
					String actionstring = "";
					if (queueDTO.getWelcomeSound() != null) // Open	
					{
						actionstring = queueDTO.getWelcomeSound().getName();
					}
					else
						actionstring = getString(R.string.queue_no_welcoming_sound);

					settings.add(new Pair<String, String>(getString(R.string.open),actionstring));
				}
				
				
				KeyValueAdapter settingsContentAdapter = new KeyValueAdapter(this, settings);

				mAdapter.set(settingsContentAdapter);
				listView.setAdapter(mAdapter.get());

				listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
					{
						// Row 0 is the available/open case, whose welcome sound is edited through
						// the song picker.
						if (position == 0) //open
						{
							
							Intent intent = new Intent(QueueWelcomingActivity.this, SongPickerActivity.class);
							// The header is profile 0's description when profiles exist, otherwise
							// the open string, matching row 0's label.
							intent.putExtra("EXTRA_HEADER_TEXT", profiles != null && profiles.size() > 0 ? profiles.get(0).getDescription() : getString(R.string.open));	
							intent.putExtra("EXTRA_HEADER_DESCRIPTION_TEXT", getString(R.string.queue_select_welcoming_sound_description));
							if (queueDTO.getWelcomeSound() != null)
								intent.putExtra("EXTRA_SELECTED_SONG_PIN", queueDTO.getWelcomeSound().getRecordingPIN());
							intent.putExtra("EXTRA_QUEUE", mQueueDTO);

							// Request code 1 must match the check in onActivityResult.
							startActivityForResult(intent, 1);
						}
						else
						{
							// Any other row is profile index position, since rows were added in
							// profile order.
							ProfileDTO profile = profiles.get(position);
							Intent intent = new Intent(QueueWelcomingActivity.this, QueueWelcomingProfileNotAvaliableActivity.class);
							intent.putExtra(QueueWelcomingProfileNotAvaliableActivity.EXTRA_DATA_PROFILE, profile);
							intent.putExtra(QueueWelcomingProfileNotAvaliableActivity.EXTRA_DATA_QUEUE, mQueueDTO);
							startActivity(intent);
						}
							
					}
				});
			}

			// Runs on every call with a queue, including ones after the first build.
			mAdapter.get().notifyDataSetChanged();
		}
	}
	
	/**
	 * Keeps row 0's label and replaces only its action text, then redraws. mAdapter must already
	 * hold the adapter, or getItem is called on null.
	 */
	@SuppressWarnings("unchecked")
	private void updateAvaliableProfile(String actionstring)
	{
		if (profiles != null && profiles.size() > 0)
		{
			Pair<String, String> setting = new Pair<String, String>(((Pair<String, String>) mAdapter.get().getItem(0)).first,	actionstring);
			settings.set(0, setting);
			mAdapter.get().notifyDataSetChanged();	
		}
		else
		{
			Pair<String, String> setting = new Pair<String, String>(((Pair<String, String>) mAdapter.get().getItem(0)).first,	actionstring);
			settings.set(0, setting);
			mAdapter.get().notifyDataSetChanged();	
		}

	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		if (requestCode == 1)
		{
			if (resultCode == RESULT_OK)
			{
				// A RESULT_OK reply must carry extras with a SOUND entry; data or extras being
				// null would throw here.
				SoundDTO soundDTO = (SoundDTO) data.getExtras().getSerializable("SOUND");
				// A null sound means none was chosen: row 0 shows the no-welcoming-sound text and
				// the queue's welcome sound is set to null.
				if (soundDTO != null)
					updateAvaliableProfile(soundDTO.getName());
				else
					updateAvaliableProfile(getString(R.string.queue_no_welcoming_sound));
				
				mQueueDTO.setWelcomeSound(soundDTO);
				updateQueueDTO(mQueueDTO);
			}
		}
	}
	
	@Override
	protected void updateQueueDTO(final QueueDTO queue)
	{
		// Sends the queue to the data service on a background task; the returned queue is not
		// used, a missing data service skips the call, and exceptions are only printed.
		new AsyncTask<QueueDTO, QueueDTO, QueueDTO>()
		{
			@Override
			protected QueueDTO doInBackground(final QueueDTO... queueDTOs)
			{
				try
				{
					if (queueDTOs != null && queueDTOs.length > 0 && getDataService() != null)
						return getDataService().updateQueue(queueDTOs[0]);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}

				return null;
			}
		}.execute(queue);
	}
	@Override
	protected InternalApiDataReceiver initializeDataReceiver()
	{
		return null;
	}

	@Override
	public void fetchAndUpdateCurrentContext()
	{
	}
}
