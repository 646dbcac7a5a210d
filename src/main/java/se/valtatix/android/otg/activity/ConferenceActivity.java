/*
 * Shows one conference handed in by the launching intent, keeps it updated through a bound data
 * service, and lets the user switch it open or closed, send invites, open contact info or dial in.
 * onCreate reads the conference and chat flag and builds the ConferenceView and a custom action
 * bar. onResume binds services, and the setupComplete callback registers a broadcast receiver and
 * requests the conference; receiver callbacks replace mConference and push it to the title and
 * view. A Handler loop refreshes the view repeatedly while resumed, and onPause cancels it and
 * releases both receivers. Invite text is built from the number and PIN and handed to SMS, email,
 * calendar or a new chat session, while calling returns a dial string to the caller as the
 * activity result.
 */
package se.valtatix.android.otg.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import javax.ws.rs.ClientErrorException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.android.otg.R;
import se.valtatix.android.otg.ServiceConnector;
import se.valtatix.android.otg.account.InternalApiDataReceiver;
import se.valtatix.android.otg.account.InternalApiDataService;
import se.valtatix.android.otg.account.RequestSettings;
import se.valtatix.android.otg.activity.view.ConferenceView;
import se.valtatix.android.otg.data.Listable;
import se.valtatix.android.otg.dialog.SelectUserDialog;
import se.valtatix.android.otg.utils.StatisticsHelper;
import se.valtatix.android.otg.utils.Utils;
import se.valtatix.api.internal.dto.ChatSessionDTO;
import se.valtatix.api.internal.dto.ChatUserDTO;
import se.valtatix.api.internal.dto.ConferenceDTO;
import se.valtatix.api.internal.dto.ExtensionDTO;
import se.valtatix.api.internal.entity.ChatUserEntityKey;
import se.valtatix.api.internal.util.RequestConfig;

public class ConferenceActivity extends ValtatixActivity implements ConferenceView.ConferenceListener {

    /**
     * Extra key shared by the incoming conference, the element passed to InfoActivity, the session
     * passed to the chat screen and the dial string returned by callConference.
     */
    public static final String EXTRA_DATA = "DATA";
    /**
     * Boolean extra that onCreate copies into the inherited hasChat flag; it decides whether chat
     * is offered as an invite method and is forwarded to InfoActivity.
     */
    public static final String HAS_CHAT = "HAS_CHAT";
    private static final Logger LOG = LoggerFactory.getLogger(ConferenceActivity.class);

    /**
     * Action put on the result intent when the user leaves by going back, so the caller can tell
     * that result from a call request, whose result intent sets no action.
     */
    public static final String CONFERENCE = "CONFERENCE";

    /**
     * Created in onCreate; mTimerRunnable is posted in onResume and removed in onPause, and that
     * removal is what stops the repeating view refresh.
     */
    private Handler mHandler;
    private Runnable mTimerRunnable;

    /**
     * Set only when service binding completes; until then requestConference and sendInviteToChat
     * do nothing, and showSelectChatUser needs it to be non-null.
     */
    private InternalApiDataService mDataService = null;
    private InternalApiDataReceiver internalApiDataReceiver = null;
    private BroadcastReceiver mGCMReceiver = null;
    /**
     * Created once in onCreate and reused for every chat invite; showSelectChatUser adds listables
     * and a listener to it on each call.
     */
    private SelectUserDialog<Listable.ExtensionListable> selectUserDialog = null;

    private TextView titleText = null;
    private TextView statusText = null;

    /**
     * True only between registration in setupComplete and a successful unregister, so
     * unregisterReceiver is not called for a receiver that was never registered, which Android
     * rejects with an exception.
     */
    private boolean registeredInternalApiReceiver  = false;

    /**
     * Starts as the intent extra and is replaced by each non-null conference delivered to the data
     * receiver.
     */
    private ConferenceDTO mConference = null;
    private ConferenceView mConferenceView = null;

    /**
     * Creates the receiver lazily so repeated resumes reuse one instance, then registers it for
     * the "Message" action; onPause unregisters it. The receiver only logs the message type it
     * gets.
     */
    private void registerGCMBroadcastReceiver() {
        if (mGCMReceiver == null) {
            mGCMReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String messageType = intent.getStringExtra("MessageType");
                    Log.v("Message type", "Message type: " + messageType);
                    if (messageType != null && messageType.equalsIgnoreCase("")) {

                    }
                }
            };
        }
        IntentFilter filter = new IntentFilter("Message");
        registerReceiver(mGCMReceiver, filter);
    }

    /**
     * Unregister errors are logged, not rethrown, so onPause still goes on to release the data
     * receiver and the refresher thread.
     */
    private void unregisterGCMBroadcastReceiver() {
        if (mGCMReceiver != null) {
            try {
                unregisterReceiver(mGCMReceiver);
            } catch (RuntimeException runtimeException) {
                LOG.error("Could not unregister receiver", runtimeException);
            }
        }
    }

    /**
     * Both the null check and the flag must hold, since onPause can run before setupComplete has
     * created and registered the receiver; the flag is cleared only after a successful unregister.
     */
    private void unregisterInternalApiDataReceiver() {
        try {
            if(internalApiDataReceiver!= null && registeredInternalApiReceiver)
            {
                unregisterReceiver(internalApiDataReceiver);
                registeredInternalApiReceiver = false;
            }
        }
        catch (RuntimeException runtimeException)
        {
            LOG.error("UnregisterInternalApiDataReceiver got runtime exception",runtimeException.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        // Only references are dropped here; the actual unregistering already happened in onPause.
        mGCMReceiver = null;
        internalApiDataReceiver = null;
        registeredInternalApiReceiver = false;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Stops the refresh loop first, then releases receivers and the inherited refresher
        // thread, and marks the screen offline because no updates arrive while paused.
        mHandler.removeCallbacks(mTimerRunnable);
        LOG.debug("onPause start: " + System.currentTimeMillis());
        unregisterGCMBroadcastReceiver();
        unregisterInternalApiDataReceiver();
        stopRefresherThread();
        updateOfflineStatus(true);
        LOG.debug("onPause end: " + System.currentTimeMillis());
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Binds a fresh ServiceConnector on every resume; receiver registration and the conference
        // request happen later in its setupComplete callback, not here.
        setUpService(mConference);
        if(mServices != null  &&  mServices.hasBoundServices() && mServices.getDataService() != null) {
            long lastSuccess = mServices.getDataService().getLastSuccessfulRequest();
            // Example: with the last successful request 3000 ms ago, the screen counts as online
            // only if ONLINE_TOLERANCE is larger than 3000.
            boolean online = (System.currentTimeMillis() - lastSuccess < ONLINE_TOLERANCE);
            updateOfflineStatus(!online);
        }
        // First view refresh runs after one second; from then on the runnable reposts itself.
        mHandler.postDelayed(mTimerRunnable, 1000);
        registerGCMBroadcastReceiver();
        // Points this thread's context class loader at the app's loader, so libraries that look
        // classes up through the context loader find the app's own classes.
        Thread.currentThread().setContextClassLoader(ConferenceActivity.class.getClassLoader());
        startRefresherThread("Conference");
        refreshContext();
        super.onResume();
    }

    @Override
    public void fetchAndUpdateCurrentContext() {
        requestConference(mConference);
    }

    /**
     * Needs mConference already set, since the view is built around it; this activity registers as
     * its listener so toggle, invite, info and call events come back here.
     */
    public View createConferenceView(LayoutInflater layoutInflater) {
        mConferenceView = new ConferenceView(mConference);
        mConferenceView.addListener(this);
        return mConferenceView.createConferenceView(this, layoutInflater);
    }

    /**
     * Replaces the default action bar content with a custom layout holding a back control, a title
     * and a hidden scrolling status line; a null groupTitle falls back to the conferences string.
     */
    private void initActionBar(boolean online, String groupTitle, String members) {
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(false);
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(false);

        LayoutInflater inflator = getLayoutInflater();
        View actionBarView = inflator.inflate(R.layout.ab_activity_custom, null);

        View backPressArea = actionBarView.findViewById(R.id.back_press_area);
        ImageView backImage = (ImageView) actionBarView.findViewById(R.id.actionbar_back_image);
        backImage.setVisibility(View.VISIBLE);
        // One listener serves both the arrow image and the area around it, so a tap on either acts
        // like the back key and returns the CONFERENCE result.
        View.OnClickListener backListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        };
        backImage.setOnClickListener(backListener);
        backPressArea.setOnClickListener(backListener);

        titleText = (TextView) actionBarView.findViewById(R.id.actionbar_lvl2_text);
        if (groupTitle != null) {
            titleText.setText(groupTitle);
        }
        else
        {
            titleText.setText(getString(R.string.title_conferences));
        }
        statusText = (TextView) actionBarView.findViewById(R.id.actionbar_operator_note);
        statusText.setVisibility(View.GONE);
        statusText.setText(members);
        statusText.setSelected(true); // make the text ticker run
        View backArea = actionBarView.findViewById(R.id.edit_press_area);
        backArea.setVisibility(View.INVISIBLE);

        mActionBar.setCustomView(actionBarView);
        mActionBar.setDisplayShowCustomEnabled(true);
        // Zeroes the toolbar's content insets so the custom view spans the full width instead of
        // leaving the default start gap.
        Toolbar parent = (Toolbar) mActionBar.getCustomView().getParent();
        parent.setContentInsetsAbsolute(0, 0);

        updateOfflineStatus(!online);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        LOG.debug("onCreate start: " + System.currentTimeMillis());
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mHandler = new Handler();
        // Reposts itself every 100 ms, so while resumed the view refreshes about ten times a
        // second; only removeCallbacks in onPause ends the chain.
        mTimerRunnable = new Runnable() {
            @Override
            public void run() {
                if(mConferenceView != null) {
                    // The Handler was created on the main thread in onCreate, so this already runs
                    // on the UI thread and runOnUiThread executes the refresh at once.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mConferenceView.refresh();
                        }
                    });
                }
                mHandler.postDelayed(this, 100);
            }
        };

        // Only the title is set here; the selectable users are added each time a chat invite is
        // started.
        selectUserDialog = new SelectUserDialog<>();
        Bundle bundle = new Bundle();
        bundle.putString(SelectUserDialog.DIALOG_TITLE, getString(R.string.chat_select_user));
        selectUserDialog.setArguments(bundle);

        // Must be read before createConferenceView, which builds the view from mConference.
        mConference = (ConferenceDTO) intent.getSerializableExtra(EXTRA_DATA);
        hasChat = (Boolean) intent.getSerializableExtra(HAS_CHAT);
        setContentView(createConferenceView(getLayoutInflater()));

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shows the conference name with a loading text until setConferenceTitle puts in
                // the real status after service setup.
                initActionBar(true, mConference.getName(), getString(R.string.loading));
            }
        });
    }


    /**
     * Title falls back to an empty string without a conference; the status line shows the
     * conference number in E.164 form when one exists. The text is posted to the UI thread because
     * this also runs from receiver callbacks.
     */
    private void setConferenceTitle() {
        String title;

        if(mConference == null) {
            title = "";
        }
        else
        {
            title = mConference.getName();
        }

        String status = null;
        if (status == null && mConference.getNumber() != null) {
            status = mConference.getNumber().getE164();
        }

        final String tTitle = title;
        final String tStatus = status;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                titleText.setText(tTitle);
                statusText.setText(tStatus);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Finishing with RESULT_OK and the CONFERENCE action tells the caller the user left
        // without calling.
        Intent returnIntent = new Intent();
        returnIntent.setAction(CONFERENCE);
        setResult(RESULT_OK, returnIntent);
        this.finish();
    }

    public void setUpService(final ConferenceDTO conference) {
        mServices = new ServiceConnector(getApplicationContext()) {
            @Override
            public void setupComplete() {
                // Registers the receiver for all cache-type intents before requesting the
                // conference, so the response broadcast already has a listener when it arrives.
                mDataService = getDataService();

                internalApiDataReceiver = initializeDataReceiver();
                registerReceiver(internalApiDataReceiver, InternalApiDataService.CacheType.genIntentFilter());
                registeredInternalApiReceiver = true;
                requestConference(conference);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setConferenceTitle();
                    }
                });
            }
        };
        mServices.doBindServices();
    }

    /**
     * Failed updates go to the offline indicator. A conference update keeps the last non-null
     * conference, refreshes the title, passes the received value to the view and ends by marking
     * the screen as not offline.
     */
    private InternalApiDataReceiver initializeDataReceiver() {
        return new InternalApiDataReceiver() {
            @Override
            protected void updateFailed(boolean updateFailed) {
                updateOfflineStatus(updateFailed);
            }

            @Override
            protected void updateConference(String requestTag, ConferenceDTO conference) {
                super.updateConference(requestTag, conference);

                if(conference != null) {
                    mConference = conference;
                    updateOfflineStatus(true);
                }
                setConferenceTitle();
                if (mConferenceView != null) {
                    mConferenceView.setConference(getApplicationContext(), conference);
                }
                updateOfflineStatus(false);
            }
        };
    }

    /**
     * Wraps each cached chat user as a listable and shows the shared picker; a selection sends
     * bodyText as a chat invite, and the dialog is dismissed even when the selection is null.
     */
    public void showSelectChatUser(final String bodyText) {

        List<ExtensionDTO> selectableUsers = mDataService.getCache().getAllChatUsers();

        List<Listable.ExtensionListable> extensionListables = new LinkedList<>();

        for (ExtensionDTO contact : selectableUsers) {
            Listable.ExtensionListable extensionListable = new Listable.ExtensionListable(contact);
            extensionListables.add(extensionListable);
        }

        selectUserDialog.addListables(extensionListables);
        selectUserDialog.show(getSupportFragmentManager(), getString(R.string.chat_select_user));

        selectUserDialog.addListener(new SelectUserDialog.SelectUserListener<Listable.ExtensionListable>() {
            @Override
            public void selectedUser(final Listable.ExtensionListable extension) {
                if (extension != null)
                {
                    sendInviteToChat(extension.getExtension().getChatUserKey(), bodyText);
                }
                selectUserDialog.dismiss();
            }
        });
    }

    /**
     * Synchronized because it is reached both from setupComplete and from the refresh hook. It
     * asks for all, live and contact data for the conference key; the result arrives through the
     * receiver broadcast, and client errors are printed and swallowed so the current display
     * stays.
     */
    private synchronized void requestConference(ConferenceDTO conference) {
        try {
            if (mDataService != null && conference != null) {

                RequestConfig requestConfig = new RequestConfig(
                        RequestConfig.RequestParam.ALL,
                        RequestConfig.RequestParam.LIVE,
                        RequestConfig.RequestParam.CONTACT);
                RequestSettings requestSettings = new RequestSettings(InternalApiDataService.CacheType.CONFERENCE,
                        requestConfig, conference.getKey().toString());
                requestSettings.setKey(conference.getKey());
                mDataService.request(requestSettings);
            }
        } catch (ClientErrorException clientErrorException) {
            clientErrorException.printStackTrace();
        }
    }

    @Override
    public void activateConference(boolean isChecked) {

        // The switch maps to open or closed. Example: switching on while the state is already open
        // gives compareTo 0, so no request is sent and the view is reset to the current state.
        ConferenceDTO.ConferenceState newState;
        if(isChecked)
        {
            newState = ConferenceDTO.ConferenceState.open;
        }
        else
        {
            newState = ConferenceDTO.ConferenceState.closed;
        }

        if (mConference != null && mConference.getState().compareTo(newState) != 0)
        {
            // State is set locally before the request, so the next toggle compares against the
            // requested state instead of the last server state.
            mConference.setState(newState);
            mConferenceView.requestConferenceStateChange(getApplicationContext(), mDataService, mConference);
        }
        else
        {
            // If the server did not change the state when the switch was manipulated we reset the state of the switch
            mConferenceView.setConference(getApplicationContext(), mConference);
        }
    }

    /**
     * Create dialog to show the different methods to invite in conference.
     * @param conferenceTelephoneNumber
     * @param pinCode
     */
    @Override
    public void inviteToConference(final String conferenceTelephoneNumber, final String pinCode) {

        String title = getString(R.string.sms);
        String title2 = getString(R.string.e_mail);
        String title3 = getString(R.string.calendar);
        String title4 = getString(R.string.chat);

        // Order matters because the click handler switches on the index; chat must stay last, so
        // without chat the array shrinks to three items and index 3 cannot occur.
        String[] titles = {title, title2, title3, title4};

        if(!hasChat)
        {
            titles = new String[] {title, title2, title3};
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.conference_send_invite))
                .setItems(titles, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                // start sms
                                sendInviteSMS(conferenceTelephoneNumber, pinCode);
                                StatisticsHelper.logInviteConferenceWithMethod("Sms");
                                break;
                            case 1:
                                // start email
                                sendInviteEmail(conferenceTelephoneNumber, pinCode);
                                StatisticsHelper.logInviteConferenceWithMethod("Email");
                                break;
                            case 2:
                                // start calendar
                                createCalendarEvent(conferenceTelephoneNumber, pinCode);
                                break;
                            case 3:
                                // start chat
                                sendInviteChat(conferenceTelephoneNumber, pinCode);
                                StatisticsHelper.logInviteConferenceWithMethod("Chat");
                                break;
                        }
                        dialog.dismiss();
                    }
                });
        // The statistics log covers SMS, email and chat; the calendar choice is not logged.
        Dialog notifyWhenAvailableDialog = builder.create();
        notifyWhenAvailableDialog.show();
    }

    private String createInviteBodyText(String conferenceTelephoneNumber, String pinCode){

        // Example: number "123" and PIN "45" give main text + " 123" + PIN text + " 45"; no space
        // is added before the PIN text, so any separator must come from that string resource.
        return getString(R.string.conference_send_invite_text_main) + " " + conferenceTelephoneNumber + getString(R.string.conference_send_invite_text_with_pin) + " " + pinCode;
    }

    // FOR INVITE TO CONFERENCE
    private void sendInviteSMS(String conferenceTelephoneNumber, String pinCode) {
        // Passes an empty recipient, so only the message body is filled in.
        Utils.startSmsClient(this,"", createInviteBodyText(conferenceTelephoneNumber, pinCode));
    }

    private void createCalendarEvent(String conferenceTelephoneNumber, String pinCode) {
        // Calendar events and emails share the same subject string and invite body.
        Utils.startCalendarEvent(this, getString(R.string.conference_send_invite_text_subject), createInviteBodyText(conferenceTelephoneNumber, pinCode));
    }

    private void sendInviteEmail(String conferenceTelephoneNumber, String pinCode) {
        Utils.startEmailClient(this,"", getString(R.string.conference_send_invite_text_subject), createInviteBodyText(conferenceTelephoneNumber, pinCode));
    }

    private void sendInviteChat(String conferenceTelephoneNumber, String pinCode) {
        String inviteText = createInviteBodyText(conferenceTelephoneNumber, pinCode);
        // Only builds the text; the chat session itself is created after the user picks someone in
        // the dialog.
        showSelectChatUser(inviteText);
    }

    /**
     * Builds a two-member session of the logged-in user's chat key and the invitee's key, creates
     * it in the background, fetches it back by key and opens it with the text as the message.
     * Nothing happens without a data service or a chat key for the logged-in extension.
     */
    private void sendInviteToChat(ChatUserEntityKey chatUserKey, final String text) {
        if (mDataService != null) {
            ExtensionDTO extension = mDataService.getCache().getLoggedInExtension();
            if (extension != null && extension.getChatUserKey() != null) {
                final ChatSessionDTO session = new ChatSessionDTO();
                List<ChatUserDTO> chatUsers = new LinkedList<>();

                ChatUserDTO chatUser1 = new ChatUserDTO();
                chatUser1.setKey(extension.getChatUserKey());

                ChatUserDTO chatUser2 = new ChatUserDTO();
                chatUser2.setKey(chatUserKey); //the user to invite

                chatUsers.add(chatUser1);
                chatUsers.add(chatUser2);
                session.setMembers(chatUsers);

                new AsyncTask<Void, Void, ChatSessionDTO>()
                {
                    @Override
                    protected ChatSessionDTO doInBackground(Void... params)
                    {
                        try
                        {
                            if (session != null && session.getMembers() != null && session.getMembers().size() > 0)
                            {
                                // Runs off the UI thread through MainActivity's shared services;
                                // any exception is logged, reported to Crashlytics and turned into
                                // a null result.
                                ChatSessionDTO chatSessionDTO = MainActivity.getServices().getDataService().createChatSession(session);
                                return MainActivity.getServices().getDataService().fetchChatSession(chatSessionDTO.getKey());
                            }

                        }
                        catch (Exception exception)
                        {
                            LOG.error("Failed to fetch chatsession", exception);
                            Crashlytics.logException(exception);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(ChatSessionDTO result) {
                        // A null result means creation or fetch failed, so the user gets a short
                        // toast instead of the chat screen.
                        if (result != null)
                        {
                            super.onPostExecute(result);

                            openChatSession(result, text);
                        }
                        else {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.chat_create_session_error), Toast.LENGTH_SHORT).show();
                        }
                    }
                }.execute();

            }
        }

    }

    @Override
    public void showInfo(int suggestedTab, Serializable element) {

        // Shadows the field: chat is offered only for extensions other than the logged-in user.
        // Example: element id 7 with logged-in id 7 gives false, id 8 gives the field's value;
        // non-extension elements always get false.
        boolean hasChat = false;
        if(element instanceof ExtensionDTO)
        {
            if(mServices.getDataService().getCache().getLoggedInKey() != null)
            {
                ExtensionDTO extension = (ExtensionDTO)element;
                if(extension.getKey().getId().intValue() == mServices.getDataService().getCache().getLoggedInKey().getId().intValue())
                {
                    hasChat = false;
                }
                else
                {
                    hasChat = this.hasChat;
                }
            }
            else
            {
                hasChat = this.hasChat;
            }
        }

        Intent intent = new Intent(this, InfoActivity.class);
        intent.putExtra(EXTRA_DATA, element);
        intent.putExtra("TAB", suggestedTab);
        intent.putExtra(HAS_CHAT, hasChat);
        // Request code 1 is shared with openChatSession; the result is not handled in this class.
        startActivityForResult(intent, 1);
    }

    /**
     * The chat screen receives the session and the invite text as "MESSAGE".
     */
    public void openChatSession(ChatSessionDTO chatSession, String message) {
        Intent intent = new Intent(this, ChatMessageLogActivity.class);
        intent.putExtra(EXTRA_DATA, chatSession);
        intent.putExtra("MESSAGE", message);
        startActivityForResult(intent, 1);
    }

    /**
     * Returns the dial string to the caller instead of dialing here. Commas act as pauses in dial
     * strings, so "123,,,45" dials 123, waits, then sends the PIN 45.
     */
    @Override
    public void callConference(final String phoneNumber, final String pinCode)
    {
        StatisticsHelper.logCallConference();
        Intent returnIntent = new Intent();
        returnIntent.putExtra(EXTRA_DATA, phoneNumber + ",,," + pinCode);
        setResult(RESULT_OK, returnIntent);
        this.finish();
    }
}
