/*
 * Plays one voice message inside a dialog and lets the user remove it. Pressing play starts a
 * LoadVoiceMessage task, which downloads the sound through the data service, writes it to a cache
 * file and prepares the one shared MediaPlayer. On the UI thread, startPlay then seeks, starts
 * playback and runs a thread that keeps the seek bar in step with the player. Toggling the speaker
 * or dragging the seek bar reloads the sound at a chosen offset, and onDestroy stops that thread
 * and releases the player. Removal runs on its own background task and then requests fresh data.
 */
package se.valtatix.android.otg.dialog;

import android.app.DialogFragment;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.ServiceUnavailableException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.android.otg.R;
import se.valtatix.android.otg.account.InternalApiDataService;
import se.valtatix.android.otg.account.RequestSettings;
import se.valtatix.android.otg.activity.ValtatixActivity;
import se.valtatix.android.otg.utils.FileUtils;
import se.valtatix.android.otg.utils.ImageHelperUtils;
import se.valtatix.api.internal.entity.VoicemailEntityKey;
import se.valtatix.api.internal.util.RequestConfig;

public class VoiceMessageControlDialog extends DialogFragment {
	/**
	 * Arguments key for the voice message's unique id; onCreateView reads the arguments bundle
	 * without a null check, so the bundle must be set.
	 */
	public static final String UNIQUE_ID="UNIQUE_ID";
	/**
	 * Arguments key for a shared voicemail key string; when it is absent, the message is fetched
	 * and removed as one that belongs to the logged-in account.
	 */
	public static final String SHARED_VM_KEY="SHARED_VM_KEY";
	private static final Logger LOG=LoggerFactory.getLogger(VoiceMessageControlDialog.class);
	/**
	 * One player reused for every load: the first successful load creates it, later loads reset
	 * it, and stop releases it and sets it to null.
	 */
	private MediaPlayer mediaPlayer;
	private ProgressBar progressBar=null;

	private InternalApiDataService mDataService=null;


	/**
	 * Maps each unique id to the cache file last written for it; it is written from the load
	 * task's background thread.
	 */
	private HashMap<String,File> uniqueIdFile=new HashMap<String, File>();
	/**
	 * True plays on the music stream with the speakerphone on; false plays on the voice-call
	 * stream with the speakerphone off; the value carries over to every later load.
	 */
	private boolean mSpeakerMode=false;
	private SeekBar seekBar=null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The hosting activity must be a ValtatixActivity, otherwise this cast throws.
		mDataService=((ValtatixActivity)getActivity()).getDataService();
		super.onCreate(savedInstanceState);
	}

	/**
	 * Writes the bytes to a cache file with a wav extension and records it under the id; it
	 * returns null and records nothing when the data is null or the fragment has no activity.
	 */
	private synchronized File writeVoiceMailSound(String uniqueId, byte[] data){
		File tempVoiceMailSound=null;

		if (data != null && getActivity()!=null) {
			tempVoiceMailSound= FileUtils.storeCachedFile(getActivity().getCacheDir(), uniqueId, "wav",data);
			uniqueIdFile.put(uniqueId, tempVoiceMailSound);
		}

		return tempVoiceMailSound;
	}


	/**
	 * Each call starts a new task, whose result reaches startPlay on the UI thread.
	 */
	private void load(Context context, VoiceMessageParameters vmp) {
		LoadVoiceMessage lvm=new LoadVoiceMessage(context);
		lvm.execute(vmp);
	}


	private Thread refreshProgressThread=null;
	/**
	 * Runs after the player has been prepared, so its duration is known; the seek bar's maximum is
	 * that duration in milliseconds, so progress values and seekTo share the same unit.
	 */
	private void startPlay(VoiceMessageParameters result) {
			if (result != null) {
				int duration=mediaPlayer.getDuration();
				LOG.debug("Duration of vm: "+ duration);
				seekBar.setMax(duration);

				// An offset of 0 plays from the start; a drag that ends at progress 12000 restarts
				// playback 12 seconds in.
				if (result.seekTo>0){
					mediaPlayer.seekTo(result.seekTo);
				}

		        // The old updater is interrupted first, so that one thread at a time writes to the
		        // seek bar.
		        if (refreshProgressThread!=null){
					refreshProgressThread.interrupt();
				}


				mediaPlayer.start();
				// Updates the seek bar with the playback position while playing
				refreshProgressThread = new Thread(){
					@Override
					public void run() {
						try {
							// Polls every 100 ms, and the loop ends once the player is null, no
							// longer playing, or the thread has been interrupted.
							while (mediaPlayer!=null && !isInterrupted() && mediaPlayer.isPlaying()){
								int currentPosition = mediaPlayer.getCurrentPosition();
								seekBar.setProgress(currentPosition);
								try {
									sleep(100);
								} catch (InterruptedException e) {
									LOG.warn("sleep was interrupted",e);
								}
							}
						} catch (IllegalStateException e) {
							LOG.error("Mediaplayer was in IllegalStateException",e);
						}

					}
				};
				refreshProgressThread.start();

			}
	}


	/**
	 * The dialog is dismissed before removal starts, so a failure is shown as a toast through the
	 * application context taken before that.
	 */
	private void remove(final String sharedVMKey, final String uniqueId) {
		// With no data service the button does nothing, and the dialog stays open.
		if (mDataService!=null){
			// The application context is taken before dismiss, because the toast in onPostExecute
			// may run after the fragment has left its activity.
			final Context context=getActivity().getApplicationContext();
			dismiss();
			new AsyncTask<Void, Void, Boolean>(){
				@Override
				protected void onPostExecute(Boolean success) {
					if (!success){
						Toast.makeText(context, R.string.voicemail_could_not_remove_voice_message,Toast.LENGTH_LONG).show();
					}
					super.onPostExecute(success);
				}
				@Override
				protected Boolean doInBackground(Void... params) {
					try {
						// A shared key selects the shared-mailbox removal; otherwise the message
						// is removed by id alone.
						if (sharedVMKey!=null){
							VoicemailEntityKey vmKey=VoicemailEntityKey.fromString(sharedVMKey);
							mDataService.removeVoiceMessage(vmKey,uniqueId);
						} else {
							mDataService.removeVoiceMessage(uniqueId);
						}

					} catch (BadRequestException ex){
						LOG.error("Removing voice message resulted in bad request",ex);
						return false;
					} catch (ServiceUnavailableException ex){
						LOG.error("Removing voice message resulted in service unavailable",ex);
						return false;					
					} catch (Exception eX){
						LOG.error("Removing voice message resulted in Exception",eX);
						Crashlytics.logException(eX);
						return false;

					}
					// Reached only after the removal succeeds: it queues a request for the
					// EXTENSION cache, keyed to the logged-in account, on the data service's
					// thread pool.
					RequestSettings reqType=new RequestSettings(InternalApiDataService.CacheType.EXTENSION, false,new RequestConfig(RequestConfig.RequestParam.ALL),"",false);
					reqType.setKey(mDataService.getCache().getLoggedInKey());
					mDataService.requestOnThreadPool(reqType);
					return true;
				}
			}.execute();
		}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.fragment_voicemessage_dialog,container);
		getDialog().setTitle("Playing voice message");

		seekBar=(SeekBar)view.findViewById(R.id.seekBar1);
		progressBar=(ProgressBar)view.findViewById(R.id.progressBar1);
		Bundle args=getArguments();
		final String voiceMessageUniqueId=args.getString(UNIQUE_ID);
		final String sharedVMKey=args.getString(SHARED_VM_KEY);

		TextView playButton=(TextView)view.findViewById(R.id.playButton);
		playButton.setVisibility(View.VISIBLE);
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Play does nothing while a sound is playing; otherwise it always reloads and
				// starts at offset 0.
				if (mediaPlayer!=null){
					if (!mediaPlayer.isPlaying()){
						VoiceMessageParameters vmp=new VoiceMessageParameters(sharedVMKey, voiceMessageUniqueId, 0);
						load(v.getContext(),vmp);
					}
				} else {
					VoiceMessageParameters vmp=new VoiceMessageParameters(sharedVMKey, voiceMessageUniqueId, 0);
					load(v.getContext(),vmp);
				}
			}
		});

		TextView stopButton=(TextView)view.findViewById(R.id.stopButton);
		stopButton.setVisibility(View.VISIBLE);
		stopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only stops the player; the progress thread then ends on its own because
				// isPlaying turns false.
				if (mediaPlayer!=null){
					if (mediaPlayer.isPlaying()){
						mediaPlayer.stop();
					}
				}
			}
		});
		final ToggleButton toggleButton=(ToggleButton)view.findViewById(R.id.toggleButton);
		toggleButton.setChecked(mSpeakerMode);
		final Drawable toggleButtonOn=ImageHelperUtils.getDrawableInColor(toggleButton.getContext(), R.drawable.ic_volume_up_white_24dp, getResources().getColor(R.color.apptheme_base_color));
		final Drawable toggleButtonOff=ImageHelperUtils.getDrawableInColor(toggleButton.getContext(), R.drawable.ic_volume_up_white_24dp, getResources().getColor(R.color.flow_grey_lighter_30));

		toggleButton.setBackgroundDrawable(mSpeakerMode?toggleButtonOn:toggleButtonOff);
		toggleButton.setVisibility(View.VISIBLE);
		toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				mSpeakerMode=isChecked;

				toggleButton.setBackgroundDrawable(mSpeakerMode?toggleButtonOn:toggleButtonOff);

				// An existing player is stopped and reloaded from the start, so the new stream
				// type takes effect; with no player yet, the choice applies to the next load.
				if (mediaPlayer!=null){
					if (mediaPlayer.isPlaying()){
						mediaPlayer.stop();
					}
					VoiceMessageParameters vmp=new VoiceMessageParameters(sharedVMKey, voiceMessageUniqueId, 0);
					load(seekBar.getContext(),vmp); 					
				}

			}
		});

		TextView removeButton=(TextView)view.findViewById(R.id.removeButton);
		removeButton.setVisibility(View.VISIBLE);
		removeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				remove(sharedVMKey,voiceMessageUniqueId);
			}
		});


		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Progress is in milliseconds because startPlay set the maximum to the player's
				// duration.
				int milliSeconds = seekBar.getProgress();

				// Before the first load there is no player, so the drag is ignored.
				if (mediaPlayer!=null){
					if (mediaPlayer.isPlaying()){
						mediaPlayer.stop();
					}
					VoiceMessageParameters vmp=new VoiceMessageParameters(sharedVMKey, voiceMessageUniqueId, milliSeconds);
					load(seekBar.getContext(),vmp); 					
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {			
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
			}

		});
		return view;
	}



	private void stop(){
		if (mediaPlayer!=null){
			if (refreshProgressThread!=null){
				refreshProgressThread.interrupt();
				try {
					// The wait of up to one second gives the updater time to stop calling the
					// player before the player is released.
					refreshProgressThread.join(1000);
				} catch (InterruptedException e) {
					LOG.error("join was interrupted",e);
				}
			}

			// The player is stopped while it is still playing and released in any state.
			if (mediaPlayer!=null && mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			if (mediaPlayer!=null) {
				mediaPlayer.release();
			} 				
			// Setting it to null makes the next load create a fresh player.
			mediaPlayer=null;
		}		
	}
	@Override
	public void onDestroy() {
		stop();
		super.onDestroy();
	}


	/**
	 * Downloads, stores and prepares the sound off the UI thread; it returns its input parameters
	 * on success and null on any failure, which onPostExecute shows as a toast.
	 */
	private class LoadVoiceMessage extends AsyncTask<VoiceMessageParameters, Void, VoiceMessageParameters> {
		private Context mContext=null; 
		public LoadVoiceMessage(Context context){
			mContext=context;
		}

		@Override
		protected void onPreExecute() {
			// The activity check keeps progressBar from being touched once the fragment is
			// detached.
			if (getActivity()!=null){
				progressBar.setVisibility(View.VISIBLE);
			}
		}


		@Override
		protected VoiceMessageParameters doInBackground(VoiceMessageParameters... b) {
			VoiceMessageParameters result=b[0];
			File file=null;
			if (result!=null && b[0].uniqueId!=null){
				if (uniqueIdFile.containsKey(result.uniqueId)){
					file=uniqueIdFile.get(result.uniqueId);					
				} 
			}
			String sharedVMKey=b[0].sharedVMKey;
			byte[] bytes=null;
			// Shared messages are fetched by the decoded key; own messages are fetched with the
			// logged-in account's key.
			if (sharedVMKey!=null){
				VoicemailEntityKey vmKey;
				try {
					vmKey = VoicemailEntityKey.fromString(sharedVMKey);
					bytes=mDataService.fetchSharedVoiceMessagesSound(vmKey, result.uniqueId);
					LOG.debug("Fetched voice message bytes:"+bytes.length);

				} catch (NotFoundException e){
					LOG.error("Voicemail file not found");
				}  catch (Exception e) {
					LOG.error("Failed fetching voicemessage sound");
				}

			} else {
				try {
					bytes=mDataService.fetchVoiceMessagesSound(mDataService.getCache().getLoggedInKey(),result.uniqueId);
					LOG.debug("Fetched voice message bytes: "+ bytes.length);
				} catch (NotFoundException e){
					LOG.error("Voicemail file not found");
				}  catch (Exception e) {
					LOG.error("Failed fetching voicemessage sound");
				}
			}
			
			if (bytes!=null){
				file=writeVoiceMailSound(result.uniqueId,bytes);	
				LOG.debug("Wrote data to file: "+ bytes.length);
				if (mediaPlayer==null){
					LOG.debug("Creating new mediaPlayer yes");
					mediaPlayer=new MediaPlayer();
					// Stops the player at the end only if it still reports that it is playing.
					mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							if (mp!=null && mp.isPlaying()) {
								mediaPlayer.stop();
							} 							
						}
					});
				}	
				else {
					// Reset returns the reused player to its idle state, so setDataSource accepts
					// the new file.
					mediaPlayer.reset();
				}	

				LOG.debug("Starting to prepare playing file... yes");

				if (file != null && file.exists()) {
					FileInputStream fileInputStream=null;
					try {
						fileInputStream = new FileInputStream(file);

						// Speaker mode plays on the music stream, otherwise through the earpiece
						AudioManager audioManager = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
						if (!mSpeakerMode) {
							getActivity().setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
							audioManager.setSpeakerphoneOn(false);
						} else {
							getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
							audioManager.setSpeakerphoneOn(true);
						}
						// The player reads through the file descriptor, and the stream is closed
						// in finally once prepare has returned.
						mediaPlayer.setDataSource(fileInputStream.getFD());
						if (!mSpeakerMode) {
							mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
						} else {
							mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
						}
						// Preparation is synchronous, which is acceptable here because it runs on
						// the task's background thread.
						mediaPlayer.prepare();

						LOG.debug("Starting to prepare playing file...","yes");
						
					} catch (Exception e) {
						LOG.error("Error opening voicemailplayer",e);
						// Any error in opening, routing or preparing the sound turns the result
						// into null, so no playback starts.
						result=null;
					} finally {
						if (fileInputStream!=null) {
							try {
								fileInputStream.close();
							} catch (IOException e) {
								LOG.error("Error closing fileInputStream",e);
							}
						}
					} 
				} else {
					result=null;
				}
			} else {
				result=null;
			}


			return result;
		}

		@Override
		protected void onPostExecute(VoiceMessageParameters result) {
			// Failure shows a toast through the context given at construction; success starts
			// playback only while the fragment still has an activity.
			if (result==null) {
				Toast.makeText(mContext, R.string.voicemail_no_such_file, Toast.LENGTH_LONG).show();
			} else if (getActivity()!=null){
				startPlay(result);
				progressBar.setVisibility(View.INVISIBLE);

			}
		}		
	}

	/**
	 * Carries what one load needs: the message id, the optional shared key, and the starting
	 * offset in milliseconds.
	 */
	public class VoiceMessageParameters {
		public String uniqueId;
		public int seekTo;
		public String sharedVMKey;
		public VoiceMessageParameters(String sharedVMKey, String aUniqueId, int aSeekTo){
			uniqueId=aUniqueId;
			seekTo=aSeekTo;
			this.sharedVMKey=sharedVMKey;
		}
	}
}
