/*
 * Shows one call queue's details screen and hands the user's choices back to the calling activity
 * as a result. fetchAndUpdateCurrentContext asks the data service for the queue by its key. The
 * receiver from initializeDataReceiver then reads the refreshed queue from the service cache and
 * passes it to setQueueInfo, which fills in the name, number, status and settings rows. mQueueDTO
 * is the shared state: every handler reads it, and setQueueInfo and the receiver replace it. The
 * waiting-sound picker answers through onActivityResult, which pushes the change to the server off
 * the main thread and stores the reply in the cache.
 */
package se.valtatix.android.otg.activity.queue;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.android.otg.R;
import se.valtatix.android.otg.account.InternalApiDataReceiver;
import se.valtatix.android.otg.account.InternalApiDataService;
import se.valtatix.android.otg.account.RequestSettings;
import se.valtatix.android.otg.activity.SongPickerActivity;
import se.valtatix.android.otg.data.KeyValueAdapter;
import se.valtatix.android.otg.data.ProfileDialogHandler;
import se.valtatix.android.otg.data.ValtatixListHelper;
import se.valtatix.android.otg.dialog.ProfileSelectionDialog;
import se.valtatix.android.otg.utils.ContactHelper;
import se.valtatix.android.otg.utils.StatisticsHelper;
import se.valtatix.android.otg.utils.Utils;
import se.valtatix.api.internal.dto.ContactDTO;
import se.valtatix.api.internal.dto.ProfileDTO;
import se.valtatix.api.internal.dto.QueueDTO;
import se.valtatix.api.internal.dto.QueueMemberDTO;
import se.valtatix.api.internal.dto.SoundDTO;
import se.valtatix.api.internal.util.RequestConfig;

public class QueueInfoActivity extends QueueActivity {    
	private static final Logger LOG = LoggerFactory.getLogger(QueueInfoActivity.class);
    /**
     * Result code for the caller when the data receiver reports an unauthorized request; it
     * differs from RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can tell a logout apart
     * from a normal close.
     */
    private static final int RESULT_LOGGED_OUT = 1;
    /**
     * Created on the first profile-selector request and reused after that, so the handler is
     * attached to it only once.
     */
    private ProfileSelectionDialog presenceSettingsDialog = null;
    /**
     * Stays null until setQueueInfo first gets a non-null queue; that null check decides whether
     * the list's item click listener still has to be attached.
     */
    private AtomicReference<KeyValueAdapter> mAdapter = new AtomicReference<KeyValueAdapter>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_queue_info);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void fetchAndUpdateCurrentContext(){
		if(getDataService() != null) {
			RequestSettings requestSettings = new RequestSettings(InternalApiDataService.CacheType.QUEUE, new RequestConfig(RequestConfig.RequestParam.ALL, RequestConfig.RequestParam.CONTACT, RequestConfig.RequestParam.LIVE, RequestConfig.RequestParam.SETTINGS), QueueActivity.class.getCanonicalName());
			requestSettings.setKey(mQueueDTO.getKey());
			getDataService().request(requestSettings);
		}
	}

    @Override
    protected void initActionBar(QueueDTO queueDTO, boolean online) {
        // Swaps the default action bar content for a custom layout in which only the back control
        // is active.
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(false);
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(false);
        View view = getLayoutInflater().inflate(R.layout.ab_activity_custom, null);

        View backPressArea = view.findViewById(R.id.back_press_area);
        ImageView backImage = (ImageView) view.findViewById(R.id.actionbar_back_image);
        backImage.setVisibility(View.VISIBLE);
        // The back arrow and the wider area around it share one listener, so a tap on either ends
        // the screen through onBackPressed and sets the cancelled result.
        View.OnClickListener backListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        };
        backImage.setOnClickListener(backListener);
        backPressArea.setOnClickListener(backListener);

        View mSettingsPressArea = view.findViewById(R.id.edit_press_area);
        mSettingsPressArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        // INVISIBLE rather than GONE keeps the edit area's space, so the rest of the custom bar
        // keeps its position.
        mSettingsPressArea.setVisibility(View.INVISIBLE);

        mActionBar.setCustomView(view);
        mActionBar.setDisplayShowCustomEnabled(true);
        Toolbar parent = (Toolbar) mActionBar.getCustomView().getParent(); //first get parent toolbar of current action bar
        // Clears the toolbar's start and end insets so the custom view spans the full bar width.
        parent.setContentInsetsAbsolute(0, 0);

        // The flag is inverted because the method takes an offline flag while this method receives
        // an online flag.
        updateOfflineStatus(!online);
    }

    /**
     * Fills the action bar's second row, where a tap opens the profile selector, and the operator
     * note, which shows live presence data for the active profile and state.
     */
    private void updateStatus(final ProfileDTO activeProfile, Object activeState, final List<ProfileDTO> profiles, final ContactDTO queueContact) {
        TextView statusTextView = (TextView) findViewById(R.id.actionbar_lvl2_text);
        TextView operatorNoteText = (TextView) findViewById(R.id.actionbar_operator_note);

        // Click listeners are only attached when a profile list exists; with an empty list the
        // click does nothing because of the size check inside.
        if(profiles != null) {
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View it) {
                    if(profiles!=null && profiles.size()>0) {
                        showProfileSelector(mQueueDTO, profiles);
                    }
                }
            };

            statusTextView.setOnClickListener(clickListener);

            operatorNoteText.setOnClickListener(clickListener);
        }

        ValtatixListHelper.setLiveInfo(this, activeProfile, activeState, operatorNoteText, null, null, false);

        // The queue description is preferred; the formatted queue number is used only when there
        // is no description, and the row is hidden when both are null.
        String statusText = null;
        if(this.mQueueDTO.getDescription()!=null)
            statusText = this.mQueueDTO.getDescription();
        else if(this.mQueueDTO.getNumber()!=null)
            statusText = ContactHelper.getDisplayNumberFromNumberDTO(this.mQueueDTO.getNumber(), Utils.countryCode);

        if(statusText!=null) {
            // The text is wrapped in a bold tag and parsed as HTML, so any markup characters in
            // the description are also interpreted.
            statusTextView.setText(Html.fromHtml("<b>" + statusText + "</b>"));
            statusTextView.setVisibility(View.VISIBLE);
        } else
            statusTextView.setVisibility(View.GONE);
    }

    @Override
    protected InternalApiDataReceiver initializeDataReceiver() {
        return new InternalApiDataReceiver() {
            @Override
            protected void updateFailed(boolean offline) {
                LOG.warn("updateFailed: " + offline);
                updateOfflineStatus(offline);
            }

            @Override
            protected void updateQueue(String requestTag) {
                // Reloads the queue from the service cache by its key and keeps the current object
                // on a cache miss; a successful update clears the offline state either way.
                if(mQueueDTO != null && getDataService() != null) {
                    QueueDTO newQueueDTO = getDataService().getCache().getQueueFromKey(mQueueDTO.getKey());
                    if(newQueueDTO!=null)
                        mQueueDTO = newQueueDTO;
                    updateOfflineStatus(false);
                }
                // Called even when mQueueDTO is null, since setQueueInfo ignores a null queue.
                setQueueInfo(mQueueDTO);
            }

            @Override
            protected void setUnauthorized(String requestTag) {
                // Ends the screen and reports RESULT_LOGGED_OUT so the caller can react to the
                // lost session.
                Intent returnIntent = new Intent();
                QueueInfoActivity.this.setResult(RESULT_LOGGED_OUT, returnIntent);
                finish();
            }

            @Override
            protected void setPresence(String requestTag) {
                // A presence change triggers a fresh live, settings and all fetch for this queue
                // with update set, run on the service thread pool and tagged ALL.
                if(mQueueDTO != null && getDataService()!= null && mQueueDTO.getKey() != null) {

                    RequestSettings requestSettings = new RequestSettings(InternalApiDataService.CacheType.QUEUE, new RequestConfig(RequestConfig.RequestParam.LIVE, RequestConfig.RequestParam.SETTINGS, RequestConfig.RequestParam.ALL), "ALL");
                    requestSettings.setKey(mQueueDTO.getKey());
                    requestSettings.setUpdate(true);
                    getDataService().requestOnThreadPool(requestSettings);
                }
            }

        };
    }


    @Override
    protected void setQueueInfo(final QueueDTO queueDTO) {
        // A null queue leaves the whole screen unchanged.
        if(queueDTO != null)	{
            mQueueDTO = queueDTO;
            updateStatus(mQueueDTO.getActiveProfile(), mQueueDTO.getQueueState(), mQueueDTO.getProfiles(), mQueueDTO.getContact());
            TextView queueName = (TextView) findViewById(R.id.activity_queue_info_name_value);
            queueName.setText(mQueueDTO.getDescription());

            ImageView editQueueNameImage = (ImageView) findViewById(R.id.activity_queue_info_name_edit_button);
            editQueueNameImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showEditQueueNameDialog();
                }
            });
            // getEditable is a Boolean, so null counts as not editable, the same as false.
            if(mQueueDTO.getEditable()!=null && mQueueDTO.getEditable()==true ) {
                editQueueNameImage.setVisibility(View.VISIBLE);
                editQueueNameImage.setEnabled(true);
            } else {
                editQueueNameImage.setVisibility(View.INVISIBLE);
                editQueueNameImage.setEnabled(false);
            }

            TextView queueNumber = (TextView) findViewById(R.id.activity_queue_phonenumber_name_value);
            queueNumber.setText(ContactHelper.getDisplayNumberFromNumberDTO(mQueueDTO.getNumber(), Utils.countryCode));

            ImageView editQueueNumberImage = (ImageView) findViewById(R.id.activity_queue_info_phone_number_call_button);
            // Without a number the call button keeps no tag and gets no listener; the click
            // handler then only acts on a String tag.
            if(mQueueDTO.getNumber() != null){
                editQueueNumberImage.setTag(mQueueDTO.getNumber().getNumber());
                editQueueNumberImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(v.getTag() != null && v.getTag() instanceof String ){
                            call((String) v.getTag());
                        }
                    }
                });

            }

            ListView queueSettingsList = (ListView) findViewById(R.id.activity_queue_info_settings_list);
            int totalMembers = 0;
            int loggedInMembers = 0;
            // Members whose logged-in flag is null count as logged out; for example, 5 members
            // with flags true, true, true, false and null give 3 logged in of 5 in total.
            if(mQueueDTO.getQueueMembers() != null) {
                totalMembers = mQueueDTO.getQueueMembers().size();
                for(QueueMemberDTO queueMemberDTO : mQueueDTO.getQueueMembers()) {
                    if(queueMemberDTO.getLoggedIn()!=null && queueMemberDTO.getLoggedIn().booleanValue() == true) {
                        loggedInMembers++;
                    }
                }
            }

            // The click listener is attached only once, on the first non-null queue. Later calls
            // to setQueueInfo set an adapter with freshly built rows, so the "logged in of
            // total" members text follows the current counts.
            List<Pair<String, String>> settings = new LinkedList<>();
            settings.add(new Pair<String, String>(getString(R.string.queue_members), loggedInMembers + " " + getString(R.string.of) + " " + totalMembers));
            settings.add(new Pair<String, String>(getString(R.string.queue_welcoming_message), null));
            settings.add(new Pair<String, String>(getString(R.string.queue_waiting_sound), null));
            settings.add(new Pair<String, String>(getString(R.string.queue_call_strategy), null));
            // Rows are matched by their localized title text, so the click handler compares
            // against the same string resources used to build the rows.
            if(mAdapter.get() == null){
                KeyValueAdapter settingsContentAdapter = new KeyValueAdapter(this, settings);
                mAdapter.set(settingsContentAdapter);
                queueSettingsList.setAdapter(mAdapter.get());
                queueSettingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Pair<String, String> clickedItem = (Pair<String, String>) parent.getAdapter().getItem(position);
                        if (clickedItem.first.equalsIgnoreCase(getString(R.string.queue_members))) {
                            Intent startSettingIntent = new Intent(QueueInfoActivity.this, QueueMemberListActivity.class);
                            // Each settings screen gets the queue object as the DATA extra as it
                            // stands at the moment of the click.
                            startSettingIntent.putExtra("DATA", mQueueDTO);
                            startActivity(startSettingIntent);
                        } else if (clickedItem.first.equalsIgnoreCase(getString(R.string.queue_open_hours))) {
                        } else if (clickedItem.first.equalsIgnoreCase(getString(R.string.queue_call_strategy))) {
                            Intent startSettingIntent = new Intent(QueueInfoActivity.this, QueueCallStrategyActivity.class);
                            startSettingIntent.putExtra("DATA", mQueueDTO);
                            startActivity(startSettingIntent);

                        } else if (clickedItem.first.equalsIgnoreCase(getString(R.string.queue_welcoming_message))) {
                            Intent startSettingIntent = new Intent(QueueInfoActivity.this, QueueWelcomingActivity.class);
                            startSettingIntent.putExtra("DATA", mQueueDTO);
                            startActivity(startSettingIntent);
                        } else if (clickedItem.first.equalsIgnoreCase(getString(R.string.queue_waiting_sound))) {
                            Intent intent = new Intent(QueueInfoActivity.this, SongPickerActivity.class);
                            // Request code 1 links this picker to the check in onActivityResult.
                            intent.putExtra("EXTRA_WAITING", "YES");
                            intent.putExtra("EXTRA_HEADER_TEXT", getString(R.string.queue_waiting_sound));
                            intent.putExtra("EXTRA_HEADER_DESCRIPTION_TEXT", getString(R.string.queue_waiting_sound_help_text));
                            intent.putExtra("EXTRA_QUEUE", mQueueDTO);
                            if(queueDTO.getWaitingSound()!=null) {
                                intent.putExtra("EXTRA_SELECTED_SONG_PIN", queueDTO.getWaitingSound().getRecordingPIN());
                            }
                            startActivityForResult(intent, 1);
                        }
                    }
                });

                mAdapter.get().notifyDataSetChanged();
            } else {
                mAdapter.set(new KeyValueAdapter(this, settings));
                queueSettingsList.setAdapter(mAdapter.get());
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a confirmed pick from the waiting-sound picker (request code 1) is handled; a
        // cancel leaves the queue unchanged.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            SoundDTO soundDTO = (SoundDTO) data.getExtras().getSerializable("SOUND");
            // The new sound is set on the shared queue object first, so the screen's copy changes
            // even if the server update then fails.
            mQueueDTO.setWaitingSound(soundDTO);
            StatisticsHelper.logQueueChangedWaitingMusic();
            // The server update runs on the thread pool executor so it does not block the main
            // thread or wait behind other serial tasks.
            new AsyncTask<QueueDTO, QueueDTO, QueueDTO>(){

                @Override
                protected QueueDTO doInBackground(QueueDTO... params) {
                    QueueDTO dto = null;
                    try {
                        // Any exception is logged and yields a null result, and a null result
                        // skips the cache update in onPostExecute.
                        if (null != (params) && params.length > 0) {
                            if (null != getDataService()) {
                                dto = getDataService().updateQueue(params[0]);
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        LOG.error("UpdateQueue", ex);
                    }
                    return dto;
                }

                @Override
                protected void onPostExecute(QueueDTO queueDTO) {
                    LOG.error("post 1");
                    if (null != getDataService() && null != (queueDTO)) {
                        LOG.error("post 1");
                        // The queue returned by the server is written into the cache under a
                        // request of all, contact, settings and live data with the tag
                        // QueueUpdate.
                        RequestSettings requestSettings = new RequestSettings(InternalApiDataService.CacheType.QUEUE, new RequestConfig(RequestConfig.RequestParam.ALL, RequestConfig.RequestParam.CONTACT, RequestConfig.RequestParam.SETTINGS, RequestConfig.RequestParam.LIVE), "QueueUpdate");
                        getDataService().getCache().updateQueue(requestSettings, queueDTO);
                    }
                    super.onPostExecute(queueDTO);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mQueueDTO);

        }
    }

    private void showEditQueueNameDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.name);

        View queueEditNameDialogView = getLayoutInflater().inflate(R.layout.dialog_edit_queue_name, null);

        final EditText editQueueNameEditText = (EditText) queueEditNameDialogView.findViewById(R.id.queue_name_edit_text);
        // The field starts with the current description, so pressing OK without edits sends the
        // same name again.
        editQueueNameEditText.setText(mQueueDTO.getDescription());
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String newQueueName = editQueueNameEditText.getText().toString();
                        updateQueueName(mQueueDTO, newQueueName);
                        dialog.dismiss();
                    }
                });

        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builder.setView(queueEditNameDialogView);
        builder.show();
    }


    /**
     * Does nothing while no data service is bound or while a dialog tagged ProfileSettingsDialog
     * is already attached, which stops repeated taps from stacking dialogs.
     */
    private void showProfileSelector(final QueueDTO queueDTO, final List<ProfileDTO> profiles) {
        if (null != (getDataService()) && null != profiles) {
            FragmentManager fm = getFragmentManager();
            Fragment prev = fm.findFragmentByTag("ProfileSettingsDialog");
            if (prev == null) {
                if(profiles != null && profiles.size() != 0) {
                    // The first call sets the queue as the ELEMENT argument and attaches a
                    // ProfileDialogHandler; later calls clear the reused dialog and point it at
                    // the given queue instead.
                    if (presenceSettingsDialog == null) {
                        presenceSettingsDialog = new ProfileSelectionDialog();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("ELEMENT", queueDTO);
                        presenceSettingsDialog.setArguments(bundle);
                        ProfileDialogHandler pdh = new ProfileDialogHandler(this, presenceSettingsDialog, getDataService());
                        presenceSettingsDialog.addProfileSettingsDialogListener(pdh);
                    } else {
                        presenceSettingsDialog.clear();
                        presenceSettingsDialog.setExtension(queueDTO);
                    }
                    presenceSettingsDialog.show(fm, "ProfileSettingsDialog");
                } else {
                    // An empty profile list shows a short toast instead of the dialog.
                    CharSequence text = "No profiles";
                    int duration = Toast.LENGTH_SHORT;
                    Toast toast = Toast.makeText(this, text, duration);
                    toast.show();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Reports RESULT_CANCELED with an empty intent so the caller knows the screen closed
        // without a choice.
        Intent returnIntent = new Intent();
        setResult(RESULT_CANCELED, returnIntent);
        finish();
    }

    private void updateQueueName(QueueDTO queueDTO, String newQueueName) {
        // The update object is built from mQueueDTO by createEmptyQueueWithKeyFromQueueDTO, and
        // only its description is set before it goes to updateQueueDTO.
        QueueDTO queueDTOToBeUpdated = createEmptyQueueWithKeyFromQueueDTO(mQueueDTO);
        queueDTOToBeUpdated.setDescription(newQueueName);
        updateQueueDTO(queueDTOToBeUpdated);
    }

    /**
     * The number is not dialled here; the screen closes with RESULT_OK and returns the number to
     * the caller in the DATA extra.
     */
    private void call(String number){
        Intent returnIntent = new Intent();
        returnIntent.putExtra("DATA", number);
        setResult(RESULT_OK, returnIntent);
        finish();
    }
}
