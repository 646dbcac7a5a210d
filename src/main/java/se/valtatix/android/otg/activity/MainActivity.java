/*
 * Runs the main tabbed screen. It holds a view pager of fragments for the colleague directory, the
 * call log, voice messages, an optional chat list and settings, plus an action bar with the
 * logged-in user's presence and a sliding in-call control drawer. Nothing is built until the
 * ServiceConnector reports its services bound. Then the pager is created, broadcast receivers are
 * registered and requests go to the data service, whose results come back as broadcasts that the
 * update methods here apply to the cached data and the list adapters. A static counter spreads
 * periodic polling over several request types, and the item callbacks turn list taps into info
 * screens, dialogs or calls.
 */
package se.valtatix.android.otg.activity;

import android.accounts.Account;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.android.otg.AccountApplication;
import se.valtatix.android.otg.R;
import se.valtatix.android.otg.ServiceConnector;
import se.valtatix.android.otg.account.FileSystemCache;
import se.valtatix.android.otg.account.InternalApiDataReceiver;
import se.valtatix.android.otg.account.InternalApiDataService;
import se.valtatix.android.otg.account.RequestSettings;
import se.valtatix.android.otg.activity.queue.QueueInfoActivity;
import se.valtatix.android.otg.data.Comparators;
import se.valtatix.android.otg.data.InfoElement;
import se.valtatix.android.otg.data.Listable;
import se.valtatix.android.otg.data.ListableGroup;
import se.valtatix.android.otg.data.LoggedCallGroup;
import se.valtatix.android.otg.data.ProfileDialogHandler;
import se.valtatix.android.otg.data.ValtatixListHelper;
import se.valtatix.android.otg.dialog.ProfileSelectionDialog;
import se.valtatix.android.otg.dialog.VoiceMessageControlDialog;
import se.valtatix.android.otg.fragments.ChatSessionsListFragment;
import se.valtatix.android.otg.fragments.SettingsFragment;
import se.valtatix.android.otg.fragments.ValtatixExpandableFragment;
import se.valtatix.android.otg.fragments.ValtatixFragment;
import se.valtatix.android.otg.fragments.ValtatixListFragment;
import se.valtatix.android.otg.fragments.listeners.ValtatixListener;
import se.valtatix.android.otg.gcm.GcmIntentService;
import se.valtatix.android.otg.softphone.Softphone;
import se.valtatix.android.otg.softphone.SoftphoneService;
import se.valtatix.android.otg.utils.ContactHelper;
import se.valtatix.android.otg.utils.FileUtils;
import se.valtatix.android.otg.utils.ImageHelperUtils;
import se.valtatix.android.otg.utils.StatisticsHelper;
import se.valtatix.android.otg.utils.Utils;
import se.valtatix.api.internal.dto.ActiveCallDTO;
import se.valtatix.api.internal.dto.CallTransferDTO;
import se.valtatix.api.internal.dto.ChatSessionDTO;
import se.valtatix.api.internal.dto.ConferenceDTO;
import se.valtatix.api.internal.dto.ContactDTO;
import se.valtatix.api.internal.dto.DirectoryDTO;
import se.valtatix.api.internal.dto.ExtensionDTO;
import se.valtatix.api.internal.dto.LoggedCallDTO;
import se.valtatix.api.internal.dto.NumberDTO;
import se.valtatix.api.internal.dto.ProfileDTO;
import se.valtatix.api.internal.dto.QueueDTO;
import se.valtatix.api.internal.dto.ReferDTO;
import se.valtatix.api.internal.dto.SessionDTO;
import se.valtatix.api.internal.dto.VoiceMessageDTO;
import se.valtatix.api.internal.dto.VoicemailDTO;
import se.valtatix.api.internal.entity.ChatSessionEntityKey;
import se.valtatix.api.internal.entity.EntityKey;
import se.valtatix.api.internal.entity.ExtensionEntityKey;
import se.valtatix.api.internal.tpn.PushNoticeType;
import se.valtatix.api.internal.util.RequestConfig;

public class MainActivity extends ValtatixActivity implements ValtatixListener {

    /**
     * Analytics property id handed to newTracker in startTracker.
     */
    private static final String TRACKER_ID = "UA-XXXXXXXX-X";
    /**
     * Static, so it outlives a single instance. fetchAndUpdateCurrentContext tests it modulo 3 and
     * 4 to stagger polls and increments it after each poll. onResume sets it back to 0, so the
     * first poll after resuming requests everything.
     */
    private static int mRefreshCounter = 0;

    private static final Logger LOG = LoggerFactory.getLogger(MainActivity.class);

    /**
     * Public and static, so every instance shares one tracker; startTracker creates it only when
     * it is still null.
     */
    public static Tracker mTracker = null;
    private ToneGenerator mToneGenerator = null;
    /**
     * Tab currently shown. Page selection and changeToFragment set it.
     * fetchAndUpdateCurrentContext reads it to pick what to poll, and updateLogList reads it to
     * decide which badge to clear and which seen marker to store.
     */
    private ValtatixFragment.FragmentType mSelectedTabId;

    private Account mAccount;
    /**
     * Newest call start time and newest voice message received time, in epoch milliseconds, found
     * by updateLogList. They only grow. They are written to shared preferences as "last viewed"
     * markers when the matching tab is shown.
     */
    private long mLatestCallLogEvent = 0;
    private long mLatestVoiceMessagesLogEvent = 0;
    /**
     * List sizes from the last full build of the colleague tab. updateDirectory compares the sizes
     * of a new directory against them to choose between a redraw and a full rebuild.
     */
    private int mLastNumberOfRefers = 0;
    private int mLastNumberOfQueues = 0;
    private int mLastNumberOfExtensions = 0;
    private int mLastNumberOfVoicemails = 0;
    private int mLastNumberOfConferences = 0;
    /**
     * Last chat badge value, kept so decreaseChatNotificationCount can subtract from it.
     */
    private int chatNotificationCount = 0;
    private BroadcastReceiver mSoftphoneReceiver;

    /**
     * Request tags passed with each RequestSettings. The result broadcast carries the same tag,
     * and updateExtension, updateExtensions and updateDirectory branch on these exact strings, so
     * renaming one changes which handler path runs.
     */
    private String REFRESH_LOG_TAG = "REFRESH_LOG_TAG";
    private String FETCH_LOG_TAG = "FETCH_LOG_TAG";
    private String REFRESH_DIRECTORY_TAG = "REFRESH_DIRECTORY_TAG";
    private String FETCH_LOGGED_IN_EXTENSION = "FETCH_LOGGED_IN_EXTENSION";
    private String FETCH_STARTUP = "FETCH_STARTUP";
    private String FETCH_DIRECTORY_LIVE = "FETCH_LIVE_DIRECTORY";
    private String FETCH_EXTENSIONS_LIVE = "FETCH_EXTENSIONS_PROFILES_LIVE";

    /**
     * Tab that setupContent opens. handleIntent sets it when a push arrives, so a push handled
     * before the pager exists still decides the first tab shown.
     */
    private ValtatixFragment.FragmentType startUpTab = ValtatixFragment.FragmentType.COLLEAGUES;
    private FragmentPageAdapter fragmentPageAdapter = null;


    /**
     * Created on first use by updatePresenceInformation and reused on later openings; setupContent
     * resets it to null when the pager is rebuilt.
     */
    private ProfileSelectionDialog mProfileSelectionDialog = null;

    private SlidingDrawer mCallDrawer;
    /**
     * Set to true when a live directory or live extensions result arrives; onDestroy resets it.
     */
    private boolean started = false;
    /**
     * Hash codes of the last voice message list and logged call list seen by updateLogList. When
     * both match on the next update, the lists are only redrawn instead of cleared and refilled.
     */
    private long mVoiceListHash = 0;
    private long mLoggedCallListHash = 0;
    private MediaPlayer softphoneDialTone = null;

    private ViewPager mPager;
    private TabLayout mTabLayout;

    /**
     * Handles a sync-complete broadcast. It reloads contacts from the cache without a server round
     * trip, and the answer comes back through the data receiver as FETCH_STARTUP. It also redraws
     * the call log and voice message rows.
     */
    private BroadcastReceiver mSyncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("se.valtatix.android.otg.ACTION_SYNC_COMPLETE".equals(intent.getAction())) {
                RequestConfig requestConfigContact = new RequestConfig();
                RequestSettings requestSettings =
                        new RequestSettings(InternalApiDataService.CacheType.CONTACTS,
                                requestConfigContact,
                                FETCH_STARTUP);
                // Cache read only: the result is not stored back and is not marked as an update.
                requestSettings.setFetchFromCache(true);
                requestSettings.setCacheThis(false);
                requestSettings.setUpdate(false);
                mServices.getDataService().requestOnThreadPool(requestSettings);
                updateExtensionStatesOnCallLogAndVoicemailFragments();
            }
        }

    };

    /**
     * Applies the chat badge count sent with a "Message" broadcast. Broadcasts without a ChatBadge
     * extra are ignored; a missing value would read as 0.
     */
    private BroadcastReceiver mGCMReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("ChatBadge")) {
                int chatNotifications = intent.getIntExtra("ChatBadge", 0);
                setChatNotificationCount(chatNotifications);
            }
        }
    };

    // Forwards data service broadcasts to the activity's own handlers
    private InternalApiDataReceiver mAPIBroadcastDataReceiver = new InternalApiDataReceiver() {
        @Override
        protected void updateSession(String requestTag, SessionDTO session) {
            LOG.debug("updateSession");
            MainActivity.this.updateSession(requestTag, session);
        }

        @Override
        protected void updateExtension(String requestTag, ExtensionDTO extension) {
            LOG.debug("updateExtension");
            MainActivity.this.updateExtension(requestTag, extension);
        }

        @Override
        protected void updateExtensions(String requestTag, List<ExtensionDTO> extensions) {
            LOG.debug("updateExtensions");
            MainActivity.this.updateExtensions(requestTag, extensions);
        }

        @Override
        protected void updateQueues(String requestTag, List<QueueDTO> queues) {
            LOG.debug("updateExtension");
            MainActivity.this.updateQueues(requestTag, queues);
        }

        @Override
        protected void updateRefers(String requestTag, List<ReferDTO> refers) {
            LOG.debug("updateExtension");
            MainActivity.this.updateRefers(requestTag, refers);
        }

        @Override
        protected void startUp(String requestTag) {
            LOG.debug("startUp");
            MainActivity.this.startUp(requestTag);
        }

        @Override
        protected void updateMainContent(String requestTag) {
            LOG.debug("MainContent");
            MainActivity.this.updateMainContent(requestTag);
        }

        // A failed request marks the screen offline, and a successful one marks it online again.
        @Override
        protected void updateFailed(boolean failed) {
            LOG.debug("updateFailed: " + failed);
            MainActivity.this.updateOfflineStatus(failed);
        }

        // An unauthorized answer to any request, whatever its tag, logs the user out.
        @Override
        protected void setUnauthorized(String tag) {
            LOG.debug("Unauthorized: " + tag);
            MainActivity.this.logout(true);
        }

        @Override
        protected void setPresence(String requestTag) {
            LOG.debug("Setting presence: " + requestTag);
            MainActivity.this.setPresence(requestTag);
        }

        @Override
        protected void updateDirectory(String requestTag, DirectoryDTO directory) {
            LOG.debug("Update directory: " + requestTag);
            MainActivity.this.updateDirectory(requestTag, directory);
        }

        @Override
        protected void updateChatSessions(String requestTag, List<ChatSessionDTO> chatSessions) {
            MainActivity.this.updateChatSessions(requestTag, chatSessions);
        }

        // A non-empty contact list rebuilds the colleague tab from the cached directory, and does
        // nothing if no directory is cached yet. A null or empty list asks the server for contacts
        // instead, with fetchFromCache false. That answer arrives back here through the same
        // broadcast.
        @Override
        protected void updateContacts(String requestTag, List<ContactDTO> contacts) {
            LOG.debug("Update contacts: " + requestTag);
            if (contacts != null && contacts.size() != 0) {
                DirectoryDTO directory = mServices.getDataService().getCache().getDirectory();
                long lastSuccess = mServices.getDataService().getLastSuccessfulRequest();
                // Online means the last successful request is younger than ONLINE_TOLERANCE
                // milliseconds. For example, if the tolerance were 60000, a last success 45000 ms
                // ago gives true and one 75000 ms ago gives false. In the false case the tab is
                // drawn without live states.
                boolean online = System.currentTimeMillis() - lastSuccess < ONLINE_TOLERANCE;
                if (directory != null) {
                    MainActivity.this.updateMainTab(requestTag,
                            directory.getExtensions(),
                            directory.getRefers(),
                            directory.getQueues(),
                            directory.getVoicemails(),
                            contacts,
                            directory.getConferences(),
                            online);
                }
            } else {
                RequestConfig requestConfigContact = new RequestConfig();
                RequestSettings requestSettings =
                        new RequestSettings(InternalApiDataService.CacheType.CONTACTS,
                                requestConfigContact,
                                FETCH_STARTUP);
                requestSettings.setFetchFromCache(false);
                requestSettings.setCacheThis(false);
                requestSettings.setUpdate(false);
                mServices.getDataService().requestOnThreadPool(requestSettings);
            }
        }
    };


    /**
     * Synchronized, so two callers cannot both create a tracker. The first call creates it, sends
     * one Startup event and turns on automatic activity tracking. Later calls return the same
     * instance unchanged.
     */
    private synchronized Tracker startTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(TRACKER_ID);
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Valtatix")
                    .setAction("Startup")
                    .setLabel("Tracker")
                    .build());
            mTracker.enableAutoActivityTracking(true);


        }
        return mTracker;
    }

    /**
     * The ToneGenerator constructor throws a RuntimeException when it cannot get audio resources.
     * The field then stays null, and every tone call in the softphone receiver checks for null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            mToneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80);
        } catch (RuntimeException runtimeException) {
            LOG.error("Failed to initialize tone generator");
        }
        LOG.debug("Main.onCreate Start: " + System.currentTimeMillis());
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        // A launch from a push carries MessageType. Only when it also carries a Badge is the chat
        // count applied and a refresh started here. Switching to the tab the push asks for happens
        // later, in handleIntent from onResume.
        if (intent.hasExtra("MessageType")) {
            String action = intent.getStringExtra("MessageType");
            LOG.debug("GCM-Intent, intent with action: " + action);
            if (intent.hasExtra("Badge")) {
                Serializable object = intent.getSerializableExtra("Badge");
                if (object instanceof GcmIntentService.Badge) {
                    GcmIntentService.Badge badge = (GcmIntentService.Badge) object;
                    if (badge.getChatBadge() != null) {
                        setChatNotificationCount(badge.getChatBadge());
                        LOG.debug("GCM-Intent, intent in onCreate with chatbadge: " + badge.getChatBadge());
                    }
                }
                refreshContext();
            }

        }
        // Chat is turned on only when the launching intent says the application mode is FULL;
        // without that extra, hasChat keeps its inherited value. This must run before
        // setupContent, because the pager's page count, titles and fragments all read hasChat.
        if (intent.getSerializableExtra("se.phonera.androidmobile.EXTRA_APPLICATION_MODE") != null) {
            if (intent.getSerializableExtra("se.phonera.androidmobile.EXTRA_APPLICATION_MODE") instanceof AccountApplication.ApplicationMode) {
                AccountApplication.ApplicationMode applicationMode = (AccountApplication.ApplicationMode) intent.getSerializableExtra("se.phonera.androidmobile.EXTRA_APPLICATION_MODE");
                hasChat = applicationMode == AccountApplication.ApplicationMode.FULL;
            }
        }
        // Built once, so updateMainTab reuses the same external contacts group object on every
        // rebuild and only changes its position.
        contactGroup = new ListableGroup(getResources().getString(R.string.external_contacts), ListableGroup.ListableGroupType.CONTACT);
        // Captured now because the setupComplete callback that uses it runs later.
        final boolean hasSavedInstance = savedInstanceState != null;
        setContentView(R.layout.activity_main);
        initActionBar();
        mAccount = AccountApplication.getAccount(getApplicationContext());
        mConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        startTracker();


        // Services bind asynchronously, and setupComplete may run off the UI thread, so both steps
        // are posted to the UI thread. They run in order. setupContent first creates the pager
        // adapter. Only then are receivers registered and data requested, so result broadcasts
        // always find the adapter when they look fragments up.
        mServices = new ServiceConnector(getApplicationContext()) {
            @Override
            public void setupComplete() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setupContent(hasSavedInstance);
                    }
                });
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        InternalApiDataService dataService = getDataService();
                        registerAPIBroadcastReceiver();

                        fetchDataNeededForMainFragment(dataService);
                        registerGCM(MainActivity.this.getApplicationContext());
                        registerGCMBroadcastReceiver();
                        registerSoftphoneReceiver();
                        registerSyncReceiver();
                        refreshContext();
                    }
                });
            }
        };

        // Starts binding. Until setupComplete fires, mServices exists but hasBoundServices is
        // false, and onResume, handleIntent and the refresh methods test exactly that.
        mServices.doBindServices();

        // The drawer must be found before addListenersToInCallControls, which looks up every call
        // button inside it.
        mCallDrawer = (SlidingDrawer) findViewById(R.id.callbuttonlayout_drawer);
        addListenersToInCallControls();
        LOG.debug("Main.onCreate End: " + System.currentTimeMillis());
    }

    /**
     * Asks for the cached start-up data and the cached contacts, both tagged FETCH_STARTUP.
     * Neither result is stored back. Both answers come back through the data receiver registered
     * just before this call.
     */
    private void fetchDataNeededForMainFragment(InternalApiDataService dataService) {
        RequestConfig requestConfigStartUp = new RequestConfig();
        RequestSettings requestSettings =
                new RequestSettings(InternalApiDataService.CacheType.STARTUP,
                        requestConfigStartUp,
                        FETCH_STARTUP);
        requestSettings.setFetchFromCache(true);
        requestSettings.setCacheThis(false);
        requestSettings.setUpdate(false);
        dataService.requestOnThreadPool(requestSettings);

        RequestConfig requestConfigContact = new RequestConfig();
        RequestSettings requestSettingsContacts =
                new RequestSettings(InternalApiDataService.CacheType.CONTACTS,
                        requestConfigContact,
                        FETCH_STARTUP);
        requestSettingsContacts.setFetchFromCache(true);
        requestSettingsContacts.setCacheThis(false);
        requestSettingsContacts.setUpdate(false);
        dataService.requestOnThreadPool(requestSettingsContacts);
    }

    /**
     * Each softphone broadcast first re-checks whether a call exists, to show or hide the drawer,
     * and then drives local tones. Calling plays ringback and busy plays the busy tone.
     * Established, ended and error stop the tone. stopTone runs before every startTone, so a new
     * tone replaces the previous one.
     */
    private void registerSoftphoneReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("se.phonera.androidmobile.softphone.CALL_BUSY");
        filter.addAction("se.phonera.androidmobile.softphone.CALL_ENDED");
        filter.addAction("se.phonera.androidmobile.softphone.CALL_ESTABLISHED");
        filter.addAction("se.phonera.androidmobile.softphone.CALLING");
        filter.addAction("se.phonera.androidmobile.softphone.RINGING_BACK");
        filter.addAction("se.phonera.androidmobile.softphone.ERROR");
        mSoftphoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LOG.debug("SoftphoneReceiver: Softphone broadcast action: " + intent.getAction());
                updateCallDrawerVisibility();
                if (intent.getAction().equalsIgnoreCase("se.phonera.androidmobile.softphone.CALLING")) {
                    if (mToneGenerator != null) {
                        mToneGenerator.stopTone();
                        mToneGenerator.startTone(ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK);
                    }
                } else if (intent.getAction().equalsIgnoreCase("se.phonera.androidmobile.softphone.CALL_ESTABLISHED")) {
                    if (mToneGenerator != null) {
                        mToneGenerator.stopTone();
                    }
                } else if (intent.getAction().equalsIgnoreCase("se.phonera.androidmobile.softphone.CALL_BUSY")) {
                    if (mToneGenerator != null) {
                        mToneGenerator.stopTone();
                        mToneGenerator.startTone(ToneGenerator.TONE_CDMA_NETWORK_BUSY);
                    }
                } else if (intent.getAction().equalsIgnoreCase("se.phonera.androidmobile.softphone.CALL_ENDED")) {
                    if (mToneGenerator != null) {
                        mToneGenerator.stopTone();
                    }
                } else if (intent.getAction().equalsIgnoreCase("se.phonera.androidmobile.softphone.ERROR")) {
                    if (mToneGenerator != null) {
                        mToneGenerator.stopTone();
                    }
                    // An error hides the drawer even if the softphone still reports a call.
                    setCallDrawerVisible(false);
                }
            }
        };
        registerReceiver(mSoftphoneReceiver, filter);
    }

    private ListableGroup contactGroup;

    /**
     * Receives the chat badge broadcasts handled by mGCMReceiver.
     */
    private void registerGCMBroadcastReceiver() {
        IntentFilter filter = new IntentFilter("Message");
        registerReceiver(mGCMReceiver, filter);
    }

    private void registerSyncReceiver() {
        IntentFilter filter = new IntentFilter("se.valtatix.android.otg.ACTION_SYNC_COMPLETE");
        registerReceiver(mSyncReceiver, filter);
    }

    private void registerAPIBroadcastReceiver() {
        // The filter comes from the cache types, so every data service result broadcast reaches
        // the receiver. It is registered in setupComplete and in each onResume, and unregistered
        // in onPause.
        registerReceiver(mAPIBroadcastDataReceiver, InternalApiDataService.CacheType.genIntentFilter());
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException, a
     * RuntimeException. Catching it lets onDestroy finish when setupComplete never ran. The three
     * methods below follow the same pattern.
     */
    private void unregisterGCMBroadcastReceiver() {
        try {
            unregisterReceiver(mGCMReceiver);
        } catch (RuntimeException runtimeException) {
            LOG.error("unregisterGCM", runtimeException);
        }
    }

    /**
     * Called from onPause, which can run before setupComplete has registered anything.
     */
    private void unregisterAPIBroadcastReceiver() {
        try {
            unregisterReceiver(mAPIBroadcastDataReceiver);
        } catch (RuntimeException runtimeException) {
            LOG.error("unregisterGCM", runtimeException);
        }
    }

    /**
     * Same catch as the other unregister methods; the sync receiver is registered only in
     * setupComplete.
     */
    private void unregisterSyncReceiver() {
        try {
            unregisterReceiver(mSyncReceiver);
        } catch (RuntimeException runtimeException) {
            LOG.error("unregisterGCM", runtimeException);
        }
    }

    /**
     * mSoftphoneReceiver is still null if setupComplete never ran; the exception this causes is
     * caught and logged below.
     */
    private void unregisterSoftphoneReceiver() {
        try {
            unregisterReceiver(mSoftphoneReceiver);
        } catch (RuntimeException runtimeException) {
            LOG.error("unregisterGCM", runtimeException);
        }
    }

    /**
     * Shows the drawer only when a softphone service is bound, has a softphone and that softphone
     * reports a call. A missing service or softphone counts as no call.
     */
    private void updateCallDrawerVisibility() {
        SoftphoneService softphoneService = mServices.getSoftphoneService();
        setCallDrawerVisible((softphoneService != null) &&
                (softphoneService.getSoftphone() != null) &&
                (softphoneService.getSoftphone().hasCall()));
    }

    /**
     * The four controls become INVISIBLE rather than GONE, so they keep their space, while the
     * drawer itself becomes GONE. Showing also opens the drawer.
     */
    private void setCallDrawerVisible(boolean visible) {
        mCallDrawer.findViewById(R.id.callcontrol_keypad).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        mCallDrawer.findViewById(R.id.callcontrol_hold).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        mCallDrawer.findViewById(R.id.callcontrol_mute).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        mCallDrawer.findViewById(R.id.callcontrol_speaker).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        if (visible) {
            mCallDrawer.open();
        }
        mCallDrawer.setVisibility(visible ? View.VISIBLE : View.GONE);

    }

    /**
     * One listener serves all five call buttons and branches on the view id. Hold, mute, speaker
     * and keypad act only when the softphone has a call. Hangup without a softphone call only
     * re-evaluates the drawer.
     */
    private void addListenersToInCallControls() {
        View.OnClickListener callClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The softphone service is dereferenced without a check here; the softphone itself
                // may be null and is checked in each branch.
                Softphone softphone = mServices.getSoftphoneService().getSoftphone();
                if (v.getId() == R.id.callcontrol_hangup) {
                    if ((softphone != null) && (softphone.hasCall())) {
                        LOG.debug("Hanging up SIP call");
                        // endCall, holdCall and unholdCall report failure with false, which is
                        // only logged; the drawer updates later through the softphone broadcasts.
                        if (!mServices.getSoftphoneService().getSoftphone().endCall()) {
                            LOG.error("Unable to hang up SIP call");
                        }
                    } else {
                        LOG.debug("Hanging up call remotely");
                        updateCallDrawerVisibility();
                    }
                } else if (v.getId() == R.id.callcontrol_hold) {
                    if ((softphone != null) && (softphone.hasCall())) {
                        if (softphone.isHolding()) {
                            LOG.debug("Unholding SIP call");
                            if (!softphone.unholdCall()) {
                                LOG.error("Unable to unhold call");
                            }
                        } else {
                            LOG.debug("Holding SIP call");
                            if (!softphone.holdCall()) {
                                LOG.error("Unable to hold call");
                            }
                        }
                    } else {
                        LOG.warn("Has no SIP call to hold/unhold");
                    }
                } else if (v.getId() == R.id.callcontrol_mute) {
                    if ((softphone != null) && (softphone.hasCall())) {
                        LOG.debug("Toggling SIP call mute state");
                        softphone.toggleMute();
                    } else {
                        LOG.warn("No SIP call to toggle mute for");
                    }
                } else if (v.getId() == R.id.callcontrol_speaker) {
                    if ((softphone != null) && (softphone.hasCall())) {
                        LOG.debug("Toggling SIP speaker");
                        // The toggle's new checked state is the wanted speaker state. It is
                        // applied to the softphone and to the system AudioManager, which is
                        // switched to call mode first.
                        ToggleButton toggleButton = (ToggleButton) v;
                        boolean speakerOn = toggleButton.isChecked();
                        softphone.setSpeaker(toggleButton.isChecked());
                        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                        am.setMode(AudioManager.MODE_IN_CALL);
                        am.setSpeakerphoneOn(speakerOn);
                    } else {
                        LOG.warn("No SIP call to toggle speaker for");
                    }
                } else if (v.getId() == R.id.callcontrol_keypad) {
                    // Showing the keypad multiplies the height of the drawer's parent frame by
                    // 13/5, and hiding it multiplies by 5/13, with integer division. For example,
                    // a height of 260 px becomes 676 when the keypad opens and 260 again when it
                    // closes.
                    if ((softphone != null) && (softphone.hasCall())) {
                        View keypad = mCallDrawer.findViewById(R.id.keypad);
                        boolean isVisible = keypad.getVisibility() == View.VISIBLE;
                        FrameLayout frameLayout = (FrameLayout) mCallDrawer.getParent();
                        ViewGroup.LayoutParams layoutParams = frameLayout.getLayoutParams();
                        if (isVisible) {
                            layoutParams.height = layoutParams.height * 5 / 13;
                        } else {
                            layoutParams.height = layoutParams.height * 13 / 5;
                        }
                        frameLayout.setLayoutParams(layoutParams);
                        keypad.setVisibility(isVisible ? View.GONE : View.VISIBLE);
                    }
                }
            }
        };
        mCallDrawer.findViewById(R.id.callcontrol_hangup).setOnClickListener(callClickListener);
        mCallDrawer.findViewById(R.id.callcontrol_mute).setOnClickListener(callClickListener);
        mCallDrawer.findViewById(R.id.callcontrol_hold).setOnClickListener(callClickListener);
        mCallDrawer.findViewById(R.id.callcontrol_speaker).setOnClickListener(callClickListener);
        mCallDrawer.findViewById(R.id.callcontrol_keypad).setOnClickListener(callClickListener);

        // Sends the DTMF code stored in the pressed button's tag; a view without a tag sends
        // nothing.
        View.OnClickListener keypadListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoftphoneService softphoneService = mServices.getSoftphoneService();
                Integer dtmfNumber = (Integer) v.getTag();
                if (dtmfNumber != null) {
                    softphoneService.getSoftphone().sendDtmf(dtmfNumber);
                }
            }
        };

        View keypad = findViewById(R.id.keypad);

        int[] buttons = {R.id.keypad_button0, R.id.keypad_button1, R.id.keypad_button2, R.id.keypad_button3, R.id.keypad_button4,
                R.id.keypad_button5, R.id.keypad_button6, R.id.keypad_button7, R.id.keypad_button8, R.id.keypad_button9,
                R.id.keypad_buttonStar, R.id.keypad_buttonPound};
        // Tags follow array order: 0 to 9 for the digit buttons, then 10 for star and 11 for
        // pound. Reordering the array changes which code each button sends.
        int dtmfNumber = 0;
        for (int id : buttons) {
            Button button = (Button) keypad.findViewById(id);
            button.setTag(dtmfNumber++);
            button.setOnClickListener(keypadListener);
        }
    }

    /**
     * Builds the pager and tabs once services are bound. The page listener maps a position back to
     * a FragmentType by comparing ordinals, and any unmatched position means settings. It then
     * calls changeToFragment without moving the pager, because the pager has already moved.
     */
    private void setupContent(boolean hasSavedInstance) {
        mPager = (ViewPager) findViewById(R.id.container);
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position == ValtatixFragment.FragmentType.COLLEAGUES.ordinal()) {
                    mSelectedTabId = ValtatixFragment.FragmentType.COLLEAGUES;
                } else if (position == ValtatixFragment.FragmentType.CALL_LOG.ordinal()) {
                    mSelectedTabId = ValtatixFragment.FragmentType.CALL_LOG;
                } else if (position == ValtatixFragment.FragmentType.VOICEMESSAGES.ordinal()) {
                    mSelectedTabId = ValtatixFragment.FragmentType.VOICEMESSAGES;
                } else if (position == ValtatixFragment.FragmentType.CHAT.ordinal()) {
                    mSelectedTabId = ValtatixFragment.FragmentType.CHAT;
                } else {
                    mSelectedTabId = ValtatixFragment.FragmentType.SETTINGS;
                }
                // A CHAT type while chat is off falls through to the settings branch of
                // changeToFragment.
                MainActivity.this.changeToFragment(mSelectedTabId, null, false, false);

            }

            @Override
            public void onPageScrolled(int positionOffset, float positionOffsetPixels, int sameAsPositionOffset) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // A dialog from before the rebuild is dropped, so the next opening creates a new one bound
        // to this activity.
        mProfileSelectionDialog = null;
        fragmentPageAdapter = new FragmentPageAdapter(getSupportFragmentManager());
        mPager.setAdapter(fragmentPageAdapter);
        mTabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        mTabLayout.setupWithViewPager(mPager);
        initiateTabs(mTabLayout);

        // Selecting the start tab runs its data requests and badge resets. The pager is then moved
        // to it without animation.
        mSelectedTabId = startUpTab;
        changeToFragment(startUpTab, null, false, true);
        mPager.setCurrentItem(menuItemNumber(mSelectedTabId), false);
    }

    /**
     * Replaces each tab's label with an inflated view holding an icon and a badge text view. Tabs
     * are matched by the titles getPageTitle returns, so both places must use the same strings.
     * Each icon is wrapped and tinted with the tab text color list, so it follows the selected
     * state set on the custom view.
     */
    private void initiateTabs(TabLayout tabs) {
        ColorStateList tabColors = tabs.getTabTextColors();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            TabLayout.Tab tab = tabs.getTabAt(i);
            View view = null;
            ImageView imageView = null;
            Drawable drawable = null;
            if (tab.getText().toString().equalsIgnoreCase("Colleagues")) {
                view = getLayoutInflater().inflate(R.layout.ab_notification_icon_phone_list, null);
                imageView = (ImageView) view.findViewById(R.id.phone_list_image);
                drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_call_white_24dp, getTheme());
            } else if (tab.getText().toString().equalsIgnoreCase("Call log")) {
                view = getLayoutInflater().inflate(R.layout.ab_notification_icon_call_list, null);
                imageView = (ImageView) view.findViewById(R.id.call_list_image);
                drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_history_white_24dp, getTheme());
            } else if (tab.getText().toString().equalsIgnoreCase("Voicemessages")) {
                view = getLayoutInflater().inflate(R.layout.ab_notification_icon_voicemail_list, null);
                imageView = (ImageView) view.findViewById(R.id.voicemail_list_image);
                drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_voicemail_white_24dp, getTheme());
            } else if (tab.getText().toString().equalsIgnoreCase("Chat")) {
                view = getLayoutInflater().inflate(R.layout.ab_notification_icon_chat, null);
                imageView = (ImageView) view.findViewById(R.id.chat_list_image);
                drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_chat_white_24dp, getTheme());
            } else if (tab.getText().toString().equalsIgnoreCase("Settings")) {
                view = getLayoutInflater().inflate(R.layout.ab_notification_icon_settings_list, null);
                imageView = (ImageView) view.findViewById(R.id.settings_list_image);
                drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_settings_white_24dp, getTheme());
            }
            // Wrapping allows DrawableCompat to tint the icon on every API level with the same
            // color state list as the tab text.
            drawable = DrawableCompat.wrap(drawable);
            DrawableCompat.setTintList(drawable, tabColors);
            imageView.setImageDrawable(drawable);
            tab.setCustomView(view);
            if (tab != null) {
                view.setSelected(tab.isSelected());
            }
        }
        // The custom view's selected flag switches the tinted icon color, so it is kept in step
        // with the tab. Selecting a tab also moves the pager, which then triggers onPageSelected.
        tabs.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                tab.getCustomView().setSelected(true);
                mPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                tab.getCustomView().setSelected(false);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                tab.getCustomView().setSelected(true);
            }
        });

    }


    /**
     * Shows the installed versionName in a long toast. A missing package is only logged.
     */
    private void displayAppVersion() {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            Toast.makeText(this, version, Toast.LENGTH_LONG).show();
        } catch (PackageManager.NameNotFoundException exception) {
            LOG.error("Could not display app version", exception);
        }
    }

    /**
     * Returns the chat fragment only once the pager has instantiated that page and it has the
     * expected type; otherwise it returns null, and callers must check.
     */
    public ChatSessionsListFragment getChatFragment() {
        Fragment f = fragmentPageAdapter.getRegisteredFragment(ValtatixFragment.FragmentType.CHAT.ordinal());
        if ((f != null) && (f instanceof ChatSessionsListFragment)) {
            f = (ChatSessionsListFragment) f;
        } else {
            f = null;
        }
        return (ChatSessionsListFragment) f;
    }

    /**
     * Same lookup for the voice message page, returning null until that page has been
     * instantiated.
     */
    public ValtatixListFragment getVoicemessagesFragment() {
        Fragment f = fragmentPageAdapter.getRegisteredFragment(ValtatixFragment.FragmentType.VOICEMESSAGES.ordinal());
        if ((f != null) && (f instanceof ValtatixListFragment)) {
            f = (ValtatixListFragment) f;
        } else {
            f = null;
        }
        return (ValtatixListFragment) f;
    }

    /**
     * Same lookup for the call log page.
     */
    public ValtatixListFragment getCallLogFragment() {
        Fragment f = fragmentPageAdapter.getRegisteredFragment(ValtatixFragment.FragmentType.CALL_LOG.ordinal());
        if ((f != null) && (f instanceof ValtatixListFragment)) {
            f = (ValtatixListFragment) f;
        } else {
            f = null;
        }
        return (ValtatixListFragment) f;
    }

    /**
     * Same lookup for the colleague page. Most update methods do nothing while it returns null.
     */
    public ValtatixExpandableFragment getMainFragment() {

        Fragment f = fragmentPageAdapter.getRegisteredFragment(ValtatixFragment.FragmentType.COLLEAGUES.ordinal());
        if ((f != null) && (f instanceof ValtatixExpandableFragment)) {
            f = (ValtatixExpandableFragment) f;
        } else {
            f = null;
        }
        return (ValtatixExpandableFragment) f;
    }

    /**
     * Redraws the call log and voice message rows without rebuilding them, and skips a fragment
     * whose adapter is not set yet.
     */
    public void updateExtensionStatesOnCallLogAndVoicemailFragments() {
        ValtatixListFragment mVoiceMessageFragment = getVoicemessagesFragment();
        ValtatixListFragment mCallLogFragment = getCallLogFragment();
        if ((mVoiceMessageFragment != null) && (mVoiceMessageFragment.getListAdapter() != null)) {
            mVoiceMessageFragment.getListAdapter().notifyDataSetChanged();
        }
        if ((mCallLogFragment != null) && (mCallLogFragment.getListAdapter() != null)) {
            mCallLogFragment.getListAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Runs the side effects of showing a tab: badge resets, storing a seen marker, fresh requests
     * and a screen-view statistic. Pass changePager true only when the pager has not moved yet.
     * Moving it here fires onPageSelected when the page actually changes, and that calls this
     * method again with false.
     */
    private void changeToFragment(ValtatixFragment.FragmentType fragmentType, Bundle fragmentArgs, boolean addToBackStack, boolean changePager) {
        if (changePager) {
            mPager.setCurrentItem(menuItemNumber(fragmentType));
        }
        Fragment f;
        if (fragmentType == ValtatixFragment.FragmentType.COLLEAGUES) {
            f = fragmentPageAdapter.getRegisteredFragment(ValtatixFragment.FragmentType.COLLEAGUES.ordinal());

            if (f instanceof ValtatixExpandableFragment) {
                ((ValtatixExpandableFragment) f).setRefreshed();
                mSelectedTabId = ((ValtatixExpandableFragment) f).getFragmentType();
            }
            // The colleague tab is rebuilt from the cache only; no server request is made here.
            updateMainContent("Resume");
            StatisticsHelper.logTabScreenViewWithName("Colleagues");
        } else if (fragmentType == ValtatixFragment.FragmentType.CALL_LOG) {
            // Opening the call log clears its badge on tab index 1.
            setLoggedCallsNotificationCount(0);
            boolean cacheThis = false;
            boolean fetchFromCache = false;
            f = fragmentPageAdapter.getRegisteredFragment(ValtatixFragment.FragmentType.CALL_LOG.ordinal());
            mSelectedTabId = ValtatixFragment.FragmentType.CALL_LOG;
            // Stores the newest known call time as the last viewed moment, under the key
            // updateLogList reads back.
            SharedPreferences.Editor editor = Utils.getSharedPreferencesEditor(this);
            editor.putLong("tvx-call-log-last-update-key", mLatestCallLogEvent);
            editor.commit();
            InternalApiDataService dataService = mServices.getDataService();
            // Asks for the logged-in extension with its contact and all data, not cached and not
            // from the cache. The answer, tagged FETCH_LOG_TAG, reaches updateLogList through
            // updateExtension.
            RequestSettings requestSettings = new RequestSettings(
                    InternalApiDataService.CacheType.EXTENSION,
                    cacheThis,
                    new RequestConfig(RequestConfig.RequestParam.CONTACT, RequestConfig.RequestParam.ALL),
                    FETCH_LOG_TAG,
                    fetchFromCache);
            requestSettings.setKey(mServices.getDataService().getCache().getLoggedInKey());
            dataService.requestOnThreadPool(requestSettings);
            StatisticsHelper.logTabScreenViewWithName("CDR");
        } else if (fragmentType == ValtatixFragment.FragmentType.VOICEMESSAGES) {
            setLoggedCallsNotificationCount(0);
            boolean cacheThis = false;
            boolean fetchFromCache = false;
            f = fragmentPageAdapter.getRegisteredFragment(ValtatixFragment.FragmentType.VOICEMESSAGES.ordinal());
            mSelectedTabId = ValtatixFragment.FragmentType.VOICEMESSAGES;
            // Stores the newest voice message time. updateLogList counts messages received after
            // this stored time for the voice message badge.
            SharedPreferences.Editor editor = Utils.getSharedPreferencesEditor(this);
            editor.putLong("tvx-voicemessages-log-last-update-key", mLatestVoiceMessagesLogEvent);
            editor.commit();
            InternalApiDataService dataService = mServices.getDataService();
            // Same extension request as for the call log, with the same tag, so one answer refills
            // both lists.
            RequestSettings requestSettings = new RequestSettings(
                    InternalApiDataService.CacheType.EXTENSION,
                    cacheThis,
                    new RequestConfig(RequestConfig.RequestParam.ALL, RequestConfig.RequestParam.CONTACT),
                    FETCH_LOG_TAG,
                    fetchFromCache);
            requestSettings.setKey(mServices.getDataService().getCache().getLoggedInKey());
            dataService.requestOnThreadPool(requestSettings);
            StatisticsHelper.logTabScreenViewWithName("Voicemail");
        } else if ((fragmentType == ValtatixFragment.FragmentType.CHAT) && (hasChat)) {
            f = fragmentPageAdapter.getRegisteredFragment(ValtatixFragment.FragmentType.CHAT.ordinal());
            mSelectedTabId = ValtatixFragment.FragmentType.CHAT;
            if (mServices.hasBoundServices() && (mServices.getDataService() != null)) {
                InternalApiDataService dataService = mServices.getDataService();

                if ((dataService.getCache().getChatSessions() != null) &&
                        (fragmentPageAdapter.getRegisteredFragment(ValtatixFragment.FragmentType.CHAT.ordinal()) instanceof ChatSessionsListFragment)) {
                    ChatSessionsListFragment mChatFragment = (ChatSessionsListFragment) fragmentPageAdapter.getRegisteredFragment(ValtatixFragment.FragmentType.CHAT.ordinal());
                    if (mChatFragment != null) {
                        mChatFragment.addChatSessions(dataService.getCache().getChatSessions());
                    }
                    boolean cacheThis = true;
                    boolean fetchFromCache = false;
                    RequestSettings requestSettings = new RequestSettings(
                            InternalApiDataService.CacheType.CHAT_SESSIONS,
                            cacheThis,
                            new RequestConfig(RequestConfig.RequestParam.ALL),
                            FETCH_LOG_TAG,
                            fetchFromCache);

                    dataService.requestOnThreadPool(requestSettings);
                }
            }
            // Viewing chat clears the chat badge and cancels every notification this app has
            // posted.
            setChatNotificationCount(0);
            clearAllNotifications();
            StatisticsHelper.logTabScreenViewWithName("Chat");
        } else {
            f = fragmentPageAdapter.getRegisteredFragment(ValtatixFragment.FragmentType.SETTINGS.ordinal());
            mSelectedTabId = ValtatixFragment.FragmentType.SETTINGS;
            StatisticsHelper.logTabScreenViewWithName("Settings");
        }
        if (fragmentArgs != null) {
            f.setArguments(fragmentArgs);
        }
    }

    /**
     * cancelAll removes every notification this app has posted, not only chat ones.
     */
    public void clearAllNotifications() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * Pager positions equal FragmentType ordinals, and this is the single place that mapping is
     * written.
     */
    private int menuItemNumber(ValtatixFragment.FragmentType fragmentType) {
        return fragmentType.ordinal();
    }

    /**
     * The call log badge lives on the tab at index 1. Zero hides it, and any other count is shown
     * as text. It does nothing before setupContent has built the tab layout.
     */
    public void setLoggedCallsNotificationCount(int count) {
        if (mTabLayout != null) {
            View v = mTabLayout.getTabAt(1).getCustomView();
            TextView tv = (TextView) v.findViewById(R.id.notification);
            if (count == 0) {
                tv.setVisibility(View.GONE);
            } else {
                tv.setVisibility(View.VISIBLE);
                tv.setText("" + count);
            }
        }
    }

    /**
     * Negative counts are clamped to 0. The count is stored even when the tabs do not exist yet or
     * chat is off, so decreaseChatNotificationCount always subtracts from the latest value. The
     * chat badge is on the tab at index 3.
     */
    public void setChatNotificationCount(int count) {
        if (count < 0) {
            count = 0;
        }
        chatNotificationCount = count;
        if ((mTabLayout != null) && hasChat) {
            View v = mTabLayout.getTabAt(3).getCustomView();
            TextView tv = (TextView) v.findViewById(R.id.chat_notification);
            if (count == 0) {
                tv.setText("" + count);
                tv.setVisibility(View.GONE);
            } else {
                tv.setVisibility(View.VISIBLE);
                tv.setText("" + count);

            }
        }
    }

    /**
     * Subtracts and clamps at zero. With 3 stored and 5 read, the new count is 0; with 7 stored
     * and 2 read, it is 5.
     */
    public void decreaseChatNotificationCount(int count) {
        int newCount = 0;
        if ((chatNotificationCount - count) < 0) {
            newCount = 0;
        } else {
            newCount = chatNotificationCount - count;
        }
        setChatNotificationCount(newCount);
    }

    /**
     * The voice message badge lives on the tab at index 2. Zero hides it.
     */
    public void setVoiceMailNotificationCount(int count) {
        if (mTabLayout != null) {
            View v = mTabLayout.getTabAt(2).getCustomView();
            TextView tv = (TextView) v.findViewById(R.id.voicemail_notification);
            if (count == 0) {
                tv.setVisibility(View.GONE);
            } else {
                tv.setVisibility(View.VISIBLE);
                tv.setText("" + count);
            }

        }
    }

    /**
     * Stores the new intent, so the onResume that follows handles it through handleIntent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        this.setIntent(intent);
        super.onNewIntent(intent);
    }


    /**
     * Clears the launcher badge and restarts the poll cycle at 0. The offline indicator is set
     * straight away from whether services are bound. The receiver, location updates and refresher
     * started here are all stopped again in onPause.
     */
    @Override
    protected void onResume() {
        Utils.setBadge(getApplicationContext(), 0);
        mRefreshCounter = 0;
        LOG.debug("onResume", "onResume on MainActivity is called");
        Thread.currentThread().setContextClassLoader(MainActivity.class.getClassLoader());
        if (mServices != null && mServices.hasBoundServices() && (mServices.getDataService() != null)) {
            updateOfflineStatus(false);
            Button toggleCallButton = (Button) findViewById(R.id.toggle_call_button);
            if(toggleCallButton != null) {
                toggleCallButton.setVisibility(View.INVISIBLE);
            }
        } else {
            updateOfflineStatus(true);
        }
        Intent intent = getIntent();
        // The intent is taken and then cleared, so the same push is not handled again on the next
        // resume.
        this.setIntent(null);
        registerAPIBroadcastReceiver();
        mLocationStarted = startLocationUpdates();
        refreshContext();
        startRefresherThread("Standard");
        LOG.debug("onResume end: " + System.currentTimeMillis());

        // Handled after the refresher has started, so a tab switch triggered by a push sends its
        // requests alongside the first poll.
        handleIntent(intent);
        super.onResume();
    }

    /**
     * Chooses a tab from the push type, matched with contains, so the type checked first wins.
     * Before the pager exists, only startUpTab is set, and setupContent later opens that tab. A
     * chat push with an EntityKey also opens that session. A reachable push with a key calls that
     * colleague once services are bound.
     */
    private void handleIntent(Intent intent) {
        if (intent != null) {
            LOG.debug("GCM-Intent, intent in onResume with Message type: " + intent.hasExtra("MessageType"));
            if (intent.hasExtra("MessageType")) {
                String action = intent.getStringExtra("MessageType");
                LOG.debug("GCM-Intent, intent in onResume with Message type: " + action);
                // The chat tab is set even when chat is off; changeToFragment then treats it as
                // settings.
                if (action.contains(PushNoticeType.CHAT_NEW_MESSAGE.getText())) {
                    startUpTab = ValtatixFragment.FragmentType.CHAT;
                    LOG.debug("GCM-Intent, changeing to chatfragment in onResume: " + intent.getAction());
                    if (mPager != null) {
                        mSelectedTabId = ValtatixFragment.FragmentType.CHAT;
                        changeToFragment(ValtatixFragment.FragmentType.CHAT, null, false, true);
                    }

                    LOG.debug("GCM-Intent, has chat key: " + intent.hasExtra("EntityKey"));
                    if (intent.hasExtra("EntityKey")) {
                        String key = intent.getStringExtra("EntityKey");
                        LOG.debug("GCM-Intent, intent in onResume with key: " + key);
                        EntityKey entityKey = null;
                        if (key != null) {
                            LOG.debug("Activity started with key: " + key);
                            entityKey = ChatSessionEntityKey.fromString(key);
                        }

                        startChatSession(entityKey);
                    }
                } else if (action.contains(PushNoticeType.VOICEMAIL.getText())) {
                    startUpTab = ValtatixFragment.FragmentType.VOICEMESSAGES;
                    if (mPager != null) {
                        mSelectedTabId = ValtatixFragment.FragmentType.VOICEMESSAGES;
                        changeToFragment(ValtatixFragment.FragmentType.VOICEMESSAGES, null, false, true);
                    }
                } else if (action.contains(PushNoticeType.MISSED_CALL.getText())) {
                    startUpTab = ValtatixFragment.FragmentType.CALL_LOG;
                    if (mPager != null) {
                        mSelectedTabId = ValtatixFragment.FragmentType.CALL_LOG;
                        changeToFragment(ValtatixFragment.FragmentType.CALL_LOG, null, false, true);
                    }
                } else if (action.contains(PushNoticeType.REACHABLE.getText()) && intent.hasExtra("EntityKey")) {
                    // The key is parsed on the UI thread before the background wait, so only the
                    // parsed key is captured by the task.
                    final ExtensionEntityKey extKey = ExtensionEntityKey.fromString(intent.getStringExtra("EntityKey"));
                    // The push opens a new MainActivity, whose services are not bound yet in
                    // onResume, so this waits for them in the background, as startChatSession does.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                // Polls every 100 ms until services are bound. If interrupted, it
                                // stops waiting, and onPostExecute checks the binding again.
                                while (mServices == null || !mServices.hasBoundServices()) {
                                    Thread.sleep(100);
                                }
                            } catch (InterruptedException e) {
                                LOG.error("Interrupted while waiting for services to call a reachable colleague", e);
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            // Only a cached extension with a contact is called; call may then
                            // offer the notify-when-available dialog.
                            if (mServices != null && mServices.hasBoundServices()) {
                                ExtensionDTO extension = mServices.getDataService().getCache().getExtensionFromKey(extKey);
                                if (extension != null && extension.getContact() != null) {
                                    call(extension.getContact());
                                }
                            }
                        }
                    }.execute();
                }
            }
        }
    }

    /**
     * Waits in the background, polling every 100 ms, until services are bound. It then fetches the
     * session from the data service and, back on the UI thread, opens the message log screen with
     * it. An exception or a null result only logs. A key that is not a chat session key does
     * nothing.
     */
    private void startChatSession(final EntityKey entityKey) {
        if (entityKey instanceof ChatSessionEntityKey) {
            new AsyncTask<Void, Void, ChatSessionDTO>() {
                @Override
                protected ChatSessionDTO doInBackground(Void... params) {
                    try {
                        LOG.debug("GCM, onResume requesting chatSession with key: " + entityKey.getKey());
                        // A null key passes this loop and then skips the fetch, so the task
                        // returns null.
                        while (mServices == null || !mServices.hasBoundServices()) {
                            Thread.sleep(100);
                        }
                        if (mServices != null &&
                                mServices.hasBoundServices() &&
                                (mServices.getDataService() != null) && (entityKey != null)) {
                            return mServices.getDataService().fetchChatSession((ChatSessionEntityKey) entityKey);
                        }
                    } catch (Exception ex) {
                        LOG.error("Received exception when trying to fetch chat session", ex);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(ChatSessionDTO result) {
                    LOG.debug("GCM onResume received chatSession: " + (result != null));
                    if (result != null) {
                        Intent intent = new Intent(MainActivity.this.getApplicationContext(), ChatMessageLogActivity.class);
                        intent.putExtra("DATA", result);
                        MainActivity.this.startActivityForResult(intent, 1);
                        LOG.debug("GCM onResume starting chatSession activity: ");
                    }
                    super.onPostExecute(result);
                }
            }.execute();
        }
    }

    /**
     * Undoes what onResume started: the API receiver, the refresher thread and location updates.
     * The GCM, softphone and sync receivers stay registered until onDestroy.
     */
    @Override
    protected void onPause() {
        LOG.debug("Main onPause start: " + System.currentTimeMillis());
        unregisterAPIBroadcastReceiver();
        stopRefresherThread();
        stopLocationUpdates();
        LOG.debug("Main onPause end: " + System.currentTimeMillis());
        super.onPause();
    }

    /**
     * Writes session, directory and contacts to the cache directory unless the user has logged
     * out, so the next start-up request can read them from cache. It then unregisters the
     * remaining receivers and unbinds the services.
     */
    @Override
    protected void onDestroy() {
        started = false;
        LOG.debug("onDestroy on Main is called");
        // Each link of this chain is checked in order because the data service or its cache may be
        // missing when destruction follows a failed binding.
        if (mServices != null && mServices.hasBoundServices() && (mServices.getDataService() != null) &&
                (mServices.getDataService().getCache() != null) &&
                (!mServices.getDataService().isLoggedOut())) {

            ((FileSystemCache) mServices.getDataService().getCache()).saveToCacheDir(InternalApiDataService.CacheType.SESSION);
            ((FileSystemCache) mServices.getDataService().getCache()).saveToCacheDir(InternalApiDataService.CacheType.DIRECTORY);
            ((FileSystemCache) mServices.getDataService().getCache()).saveToCacheDir(InternalApiDataService.CacheType.CONTACTS);


            ImageHelperUtils.storeLastUpdatedContacts(getApplicationContext());
        }
        // The API receiver is absent here because onPause already unregistered it.
        unregisterGCMBroadcastReceiver();
        unregisterSoftphoneReceiver();
        unregisterSyncReceiver();
        if (mServices != null && mServices.hasBoundServices()) {
            mServices.doUnbindServices();
        }
        super.onDestroy();
    }

    /**
     * One poll step. Chat sessions are polled when chat is on and the counter is divisible by 4.
     * The logged-in extension is polled only at 0. The live directory is polled on multiples of 3
     * while the colleague tab is shown, and every other step polls live extensions. For example,
     * after onResume: step 0 requests chat, extension and directory; step 1 extensions; step 3
     * directory; step 4 chat and extensions.
     */
    @Override
    public void fetchAndUpdateCurrentContext() {
        if (mServices != null && mServices.hasBoundServices()) {

            boolean cacheThis = false;
            boolean fetchFromCache = false;
            InternalApiDataService dataService = mServices.getDataService();

            // cacheThis and fetchFromCache stay false on every path, so all polls go to the server
            // and none are stored.
            if (hasChat && mRefreshCounter % 4 == 0) {
                cacheThis = false;
                fetchFromCache = false;

                RequestSettings requestSettings = new RequestSettings(
                        InternalApiDataService.CacheType.CHAT_SESSIONS,
                        cacheThis,
                        new RequestConfig(RequestConfig.RequestParam.ALL),
                        FETCH_LOG_TAG,
                        fetchFromCache);

                dataService.requestOnThreadPool(requestSettings);
            }

            // Unlike the chat request, this and the two below use request rather than
            // requestOnThreadPool.
            if (mRefreshCounter == 0) {
                LOG.debug("fetchAndUpdateCurrentContext: EXTENSION");

                RequestSettings requestSettings = new RequestSettings(
                        InternalApiDataService.CacheType.EXTENSION,
                        false,
                        new RequestConfig(RequestConfig.RequestParam.CONTACT,
                                RequestConfig.RequestParam.ALL),
                        REFRESH_LOG_TAG,
                        false);
                requestSettings.setKey(dataService.getCache().getLoggedInKey());
                dataService.request(requestSettings);
            }
            // Polling the directory or extensions is exclusive: exactly one of the two is sent
            // each step.
            if (mSelectedTabId == ValtatixFragment.FragmentType.COLLEAGUES && mRefreshCounter % 3 == 0) {
                LOG.debug("fetchAndUpdateCurrentContext: COLLEAGUES");

                RequestSettings requestSettings = new RequestSettings(
                        InternalApiDataService.CacheType.DIRECTORY,
                        cacheThis,
                        new RequestConfig(RequestConfig.RequestParam.CONTACT,
                                RequestConfig.RequestParam.LIVE),
                        FETCH_DIRECTORY_LIVE,
                        fetchFromCache);

                // setUpdate(true) marks these live polls as updates, unlike the start-up and tab
                // requests, which use false.
                requestSettings.setUpdate(true);
                dataService.request(requestSettings);
            } else {
                LOG.debug("fetchAndUpdateCurrentContext: EXTENSIONS");

                RequestSettings requestSettings = new RequestSettings(
                        InternalApiDataService.CacheType.EXTENSIONS,
                        cacheThis,
                        new RequestConfig(RequestConfig.RequestParam.CONTACT,
                                RequestConfig.RequestParam.LIVE)
                        , FETCH_EXTENSIONS_LIVE, fetchFromCache);

                requestSettings.setUpdate(true);
                dataService.request(requestSettings);
            }

            mRefreshCounter++;

        }
    }

    /**
     * Refresh asked for by a fragment. Colleagues deletes cached images and requests all main
     * content. The call log and voice messages both request the logged-in extension with ALL under
     * REFRESH_LOG_TAG. Chat requests all sessions. Settings, or unbound services, do nothing.
     */
    @Override
    public void requestRefresh(ValtatixFragment.FragmentType requestType) {
        if (mServices != null && mServices.hasBoundServices()) {

            InternalApiDataService dataService = mServices.getDataService();
            if (requestType == ValtatixFragment.FragmentType.COLLEAGUES) {

                // Images are deleted before the request, so rows rebuilt from the answer load
                // their images again.
                FileUtils.deleteCachedImages(getApplicationContext());

                RequestSettings requestMain = new RequestSettings(
                        InternalApiDataService.CacheType.MAIN_CONTENT,
                        false,
                        null,
                        REFRESH_DIRECTORY_TAG,
                        false);
                requestMain.setUpdate(false);
                dataService.requestOnThreadPool(requestMain);

            } else if (requestType == ValtatixFragment.FragmentType.CALL_LOG) {
                RequestSettings requestSettings = new RequestSettings(
                        InternalApiDataService.CacheType.EXTENSION,
                        false,
                        new RequestConfig(RequestConfig.RequestParam.ALL),
                        REFRESH_LOG_TAG,
                        false);
                requestSettings.setKey(mServices.getDataService().getCache().getLoggedInKey());
                dataService.requestOnThreadPool(requestSettings);
            } else if (requestType == ValtatixFragment.FragmentType.VOICEMESSAGES) {
                RequestSettings requestSettings = new RequestSettings(
                        InternalApiDataService.CacheType.EXTENSION,
                        false,
                        new RequestConfig(RequestConfig.RequestParam.ALL),
                        REFRESH_LOG_TAG,
                        false);
                requestSettings.setKey(mServices.getDataService().getCache().getLoggedInKey());
                dataService.requestOnThreadPool(requestSettings);
            } else if (requestType == ValtatixFragment.FragmentType.CHAT) {
                RequestSettings requestSettings = new RequestSettings(InternalApiDataService.CacheType.CHAT_SESSIONS,
                        false,
                        new RequestConfig(RequestConfig.RequestParam.ALL),
                        REFRESH_LOG_TAG,
                        false);
                requestSettings.setKey(mServices.getDataService().getCache().getLoggedInKey());
                dataService.requestOnThreadPool(requestSettings);
            }

        }
    }

    /**
     * Wires the action bar. Tapping the title or operator note opens profile selection, loading
     * profiles first if they are not cached. The toggle button switches the active call, and the
     * avatar opens the user's own info screen.
     */
    private void initActionBar() {
        TextView actionBarTitle = (TextView) findViewById(R.id.top_text);
        TextView actionBarOperatorNote = (TextView) findViewById(R.id.bottom_text);
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The view is disabled while profiles load, so repeated taps cannot start several
                // loads. Every path below enables it again.
                v.setEnabled(false);
                ExtensionDTO extension = mServices.getDataService().getCache().getLoggedInExtension();
                if ((extension != null) && (extension.getProfiles() != null) && (extension.getProfiles().size() > 0)) {
                    updatePresenceInformation(mServices.getDataService().getCache().getLoggedInExtension());
                    v.setEnabled(true);

                } else {
                    // extension.getKey() is evaluated before execute, so a null logged-in
                    // extension throws here and lands in the catch, which enables the view again.
                    try {
                        new AsyncTask<ExtensionEntityKey, Void, Void>() {

                            private ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);

                            @Override
                            protected void onPreExecute() {
                                progressDialog.setMessage(getText(R.string.loading));
                                progressDialog.show();
                            }

                            @Override
                            protected Void doInBackground(ExtensionEntityKey... params) {
                                try {
                                    // Runs on the background thread. Exceptions are only reported
                                    // to Crashlytics, and onPostExecute then re-reads the cache.
                                    RequestSettings requestSettings = new RequestSettings(
                                            InternalApiDataService.CacheType.EXTENSION,
                                            false,
                                            new RequestConfig(
                                                    RequestConfig.RequestParam.ALL),
                                            "PROFILES...",
                                            false);
                                    requestSettings.setKey(params[0]);
                                    mServices.getDataService().request(requestSettings);
                                } catch (Exception e) {
                                    Crashlytics.logException(e);
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void result) {
                                progressDialog.dismiss();
                                // The dialog opens only if the cached extension now has profiles;
                                // otherwise the tap just ends with the progress dialog dismissed.
                                if ((mServices.getDataService().getCache().getLoggedInExtension() != null) &&
                                        (mServices.getDataService().getCache().getLoggedInExtension().getProfiles() != null) &&
                                        (mServices.getDataService().getCache().getLoggedInExtension().getProfiles().size() > 0)) {
                                    updatePresenceInformation(mServices.getDataService().getCache().getLoggedInExtension());
                                }
                                v.setEnabled(true);
                            }
                        }.execute(extension.getKey());
                    } catch (NullPointerException npex) {
                        LOG.error("Failed showing profile selector cause of nullpointer", npex);
                        Crashlytics.logException(npex);
                        v.setEnabled(true);
                    }

                }
            }
        };

        actionBarOperatorNote.setOnClickListener(onClickListener);
        actionBarTitle.setOnClickListener(onClickListener);

        // Asks the server to toggle the single active call of the logged-in extension. Nothing is
        // sent when there are zero or several active calls or a key is missing, and the returned
        // call is not used.
        Button toggleCallButton = (Button) findViewById(R.id.toggle_call_button);
        toggleCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mServices != null && mServices.hasBoundServices()) {
                    new AsyncTask<Void, ActiveCallDTO, ActiveCallDTO>() {
                        @Override
                        protected ActiveCallDTO doInBackground(Void... voids) {
                            ExtensionDTO loggedInExtension = mServices.getDataService().getCache().getLoggedInExtension();
                            List<ActiveCallDTO> activeCalls = loggedInExtension.getActiveCalls();

                            if(activeCalls != null) {
                                // Exactly one active call is required, so it is clear which call
                                // to toggle.
                                if (activeCalls.size() == 1) {
                                    ActiveCallDTO activeCall = activeCalls.get(0);
                                    if(activeCall != null) {
                                        CallTransferDTO callTransfer = new CallTransferDTO();
                                        callTransfer.setTransferType(CallTransferDTO.TransferType.TOGGLE);
                                        activeCall.setCallTransfer(callTransfer);
                                        if (loggedInExtension.getKey() != null && activeCall.getKey() != null) {
                                            if(activeCall != null) {
                                                try {
                                                    StatisticsHelper.logToggleCall();
                                                    return mServices.getDataService().updateActiveCall(loggedInExtension.getKey(), activeCall.getKey(), activeCall);
                                                } catch (Exception ex) {
                                                    LOG.error("Received exception while updating call", ex);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            return null;
                        }
                    }.execute();
                }

            }
        });

        // A default tinted avatar is shown until updateLoggedInUserStatus loads the real one.
        ImageView imageView = (ImageView) findViewById(R.id.actionbar_image);
        Drawable drawable = ImageHelperUtils.getDrawableInColor(this, R.drawable.ic_account_circle_white_48dp, getResources().getColor(R.color.white_50));
        imageView.setImageDrawable(drawable);
        imageView.setVisibility(View.VISIBLE);

        // Opens the user's own info screen on tab 1, only once the cached extension has a contact.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExtensionDTO mLoggedInUserExtension = mServices.getDataService().getCache().getLoggedInExtension();
                if ((mLoggedInUserExtension != null) && (mLoggedInUserExtension.getContact() != null)) {
                    showInfo(mLoggedInUserExtension, 1);
                }
            }
        });

        findViewById(R.id.toolbar_main_activity).setBackgroundDrawable(getResources().getDrawable(R.drawable.apptheme_actionbar_south_drawable_color));
    }

    /**
     * A tag containing FAILED means the profile change failed, and only a toast is shown.
     * Otherwise the cached logged-in extension is redrawn and the main content rebuilt from cache.
     */
    public void setPresence(String requestTag) {
        if ((requestTag != null) && !requestTag.contains("FAILED")) {
            ExtensionDTO extension = mServices.getDataService().getCache().getLoggedInExtension();
            updateExtension(requestTag, extension);
            updateMainContent(requestTag);
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_set_profile), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Does nothing while a dialog is attached under the ProfileSettingsDialog tag. The dialog and
     * its handler are created once, with the element and the logged-in flag in its arguments.
     * Later openings clear the dialog and set the new element instead, keeping the first
     * arguments.
     */
    private void updatePresenceInformation(Object element) {
        FragmentManager fm = getFragmentManager();
        android.app.Fragment prev = fm.findFragmentByTag("ProfileSettingsDialog");
        if (prev == null) {
            if (mProfileSelectionDialog == null) {
                mProfileSelectionDialog = new ProfileSelectionDialog();

                Bundle bundle = new Bundle();
                bundle.putSerializable("ELEMENT", (Serializable) element);
                bundle.putBoolean("LOGGED_IN_EXTENSION", true);
                mProfileSelectionDialog.setArguments(bundle);
                ProfileDialogHandler pdh = new ProfileDialogHandler(this, mProfileSelectionDialog, mServices.getDataService());
                mProfileSelectionDialog.addProfileSettingsDialogListener(pdh);
            } else {
                mProfileSelectionDialog.clear();
                mProfileSelectionDialog.setExtension(element);
            }
            mProfileSelectionDialog.show(fm, "ProfileSettingsDialog");
        }
    }

    /**
     * Update in response to an update from the server in response to a request tagged with requestTag, for an extension
     * object that might or might not be the logged in one.
     *
     * @param requestTag The tag given when requesting this update.
     * @param extension  The ExtensionDTO returned from the server.
     */
    private void updateExtension(String requestTag, ExtensionDTO extension) {
        // isMe compares the extension key with the logged-in key. Log lists are rebuilt for log
        // tags, or whenever the extension carries voice messages, or when it is the user's own and
        // carries logged calls. The action bar is redrawn from the cached logged-in extension, not
        // from the argument.
        LOG.debug("UpdateExtension null?" + (extension == null) + " requestTag: " + requestTag);
        if (extension != null) {
            boolean isMe = extension.getKey().equals(mServices.getDataService().getCache().getLoggedInKey());
            boolean logFlag = (isMe && ((extension != null) && (extension.getLoggedCalls() != null))) || ((extension.getVoiceMessages() != null));

            if ((requestTag != null) && (requestTag.contains(FETCH_LOG_TAG)) || (requestTag.contains(REFRESH_LOG_TAG)) || logFlag) {
                updateLogList(requestTag, extension);
            }

            LOG.debug("UpdateExtension logged in extension:" + extension.getKey().equals(mServices.getDataService().getCache().getLoggedInKey()));
            // This is the logged in extension.
            if (requestTag.equalsIgnoreCase(FETCH_LOGGED_IN_EXTENSION) || isMe) {

                updateLoggedInUserStatus(mServices.getDataService().getCache().getLoggedInExtension());
            }
        }
    }

    /**
     * Rebuilds the call log and voice message lists from one extension, only when at least one of
     * those fragments has an adapter. A tag containing "failed", in any case, shows a toast
     * instead. When both list hash codes equal the last ones, rows are only redrawn; otherwise
     * both adapters are cleared and refilled.
     */
    private void updateLogList(String requestTag, ExtensionDTO extension) {
        if ((extension != null) && ((extension.getLoggedCalls() != null) || (extension.getVoiceMessages() != null))) {

            LOG.debug("MainActivity.updateLogList: extension == null?" + (extension != null));
            ValtatixListFragment mCallLogFragment = getCallLogFragment();
            ValtatixListFragment mVoiceMessagesFragment = getVoicemessagesFragment();
            boolean callLogFragmentInitialized = (mCallLogFragment != null) && (mCallLogFragment.getListAdapter() != null);
            boolean voicemailFragmentInitialized = (mVoiceMessagesFragment != null) && (mVoiceMessagesFragment.getListAdapter() != null);
            if (callLogFragmentInitialized || voicemailFragmentInitialized) {
                if ((requestTag != null) && requestTag.toLowerCase().contains("failed")) {
                    CharSequence text = "Could not fetch voicemail && logged calls";
                    int duration = Toast.LENGTH_SHORT;
                    Toast toast = Toast.makeText(this, text, duration);
                    toast.show();
                } else {
                    // Last viewed times stored by changeToFragment and below. 0 means the tab was
                    // never viewed, and then no message counts as new.
                    long lastUpdateCallLogViewTimestamp = Utils.getPreferenceLong(this, "tvx-call-log-last-update-key", 0);
                    long lastUpdateVoiceMessagesViewTimestamp = Utils.getPreferenceLong(this, "tvx-voicemessages-log-last-update-key", 0);

                    int numberOfVoiceMessagesEventsAfterLatestView = 0;
                    // Both lists must be present and unchanged to take the cheap path; a missing
                    // list always forces a rebuild.
                    if ((extension.getVoiceMessages() != null) && (mVoiceListHash == extension.getVoiceMessages().hashCode()) &&
                            (extension.getLoggedCalls() != null) && (mLoggedCallListHash == extension.getLoggedCalls().hashCode())) {
                        if (callLogFragmentInitialized) {
                            mCallLogFragment.getListAdapter().notifyDataSetChanged();
                        }
                        if (voicemailFragmentInitialized) {
                            mVoiceMessagesFragment.getListAdapter().notifyDataSetChanged();
                        }
                    } else {
                        // Hashes are stored before rebuilding, so an identical next update only
                        // redraws.
                        if (extension.getVoiceMessages() != null) {
                            mVoiceListHash = extension.getVoiceMessages().hashCode();
                        }
                        if (extension.getLoggedCalls() != null) {
                            mLoggedCallListHash = extension.getLoggedCalls().hashCode();
                        }
                        if (callLogFragmentInitialized) {
                            mCallLogFragment.getListAdapter().notifyDataSetInvalidated();
                            mCallLogFragment.getListAdapter().clear();
                        }
                        if (voicemailFragmentInitialized) {
                            mVoiceMessagesFragment.getListAdapter().notifyDataSetInvalidated();
                            mVoiceMessagesFragment.getListAdapter().clear();
                        }
                        List<Listable<?>> sortedListables = new ArrayList<Listable<?>>();

                        if (extension.getVoiceMessages() != null) {
                            for (VoiceMessageDTO voiceMessage : extension.getVoiceMessages()) {
                                // mLatestVoiceMessagesLogEvent keeps the maximum received time
                                // across all updates, not only this one.
                                if (mLatestVoiceMessagesLogEvent < voiceMessage.getReceivedDate().getTime()) {
                                    mLatestVoiceMessagesLogEvent = voiceMessage.getReceivedDate().getTime();
                                }
                                // Counts messages newer than the last viewing. For example, with
                                // the last viewing at 1000 ms and messages received at 900, 1200
                                // and 1500 ms, the voice message badge becomes 2.
                                if ((voiceMessage.getReceivedDate().getTime() > lastUpdateVoiceMessagesViewTimestamp) && (lastUpdateVoiceMessagesViewTimestamp != 0)) {
                                    numberOfVoiceMessagesEventsAfterLatestView++;
                                }

                                Listable.VoiceMessageListable vml = new Listable.VoiceMessageListable(voiceMessage);
                                sortedListables.add(vml);
                            }
                            // Newest first; messages with the same received time are all kept.
                            Collections.sort(sortedListables, Comparators.NEWEST_FIRST);
                            if (voicemailFragmentInitialized) {
                                for (Listable<?> listable : sortedListables) {
                                    mVoiceMessagesFragment.getListAdapter().addObject(listable);
                                }
                            }
                            // The list is reused for the call log groups, so it must be emptied
                            // before they are added.
                            sortedListables.clear();
                        }
                        // Sorted on a copy, so the extension's own list keeps its order.
                        List<LoggedCallDTO> loggedCalls = new ArrayList<LoggedCallDTO>();
                        if (extension.getLoggedCalls() != null) {
                            loggedCalls.addAll(extension.getLoggedCalls());
                        }
                        // Newest first; calls with the same start time are all kept.
                        Collections.sort(loggedCalls, new Comparator<LoggedCallDTO>() {
                            @Override
                            public int compare(LoggedCallDTO a, LoggedCallDTO b) {
                                return b.getStartTime().compareTo(a.getStartTime());
                            }
                        });
                        LoggedCallGroup previous = null;

                        // Consecutive calls to the same number, compared ignoring case, fold into
                        // one group. Only the first and newest call of a group sets the group time
                        // and can raise mLatestCallLogEvent. For example, numbers A, A, B, A in
                        // newest-first order give three groups: A with two calls, then B, then A
                        // again. A call with a null number always starts its own group.
                        for (LoggedCallDTO loggedCall : loggedCalls) {
                            long l = loggedCall.getStartTime().getTime();
                            if ((previous != null) && (loggedCall.getNumber() != null) && loggedCall.getNumber().equalsIgnoreCase(previous.getNumber())) {
                                previous.addLoggedCall(loggedCall);
                            } else {
                                if (mLatestCallLogEvent < l) {
                                    mLatestCallLogEvent = l;
                                }
                                LoggedCallGroup loggedCallGroup =
                                        new LoggedCallGroup(
                                                loggedCall.getNumber(),
                                                l,
                                                loggedCall.getLoggedCallType(),
                                                loggedCall.getContact());
                                loggedCallGroup.addLoggedCall(loggedCall);
                                previous = loggedCallGroup;
                                Listable.LoggedCallGroupListable lcgl = new Listable.LoggedCallGroupListable(loggedCallGroup);
                                sortedListables.add(lcgl);
                            }
                        }

                        if (callLogFragmentInitialized) {
                            for (Listable<?> listable : sortedListables) {
                                mCallLogFragment.getListAdapter().addObject(listable);
                            }
                        }

                        // The open log tab has its badge cleared and its seen marker moved to the
                        // newest event. The voice message badge shows unseen messages unless that
                        // tab is open.
                        if (mSelectedTabId == ValtatixFragment.FragmentType.CALL_LOG) {
                            setLoggedCallsNotificationCount(0);
                            SharedPreferences.Editor editor = Utils.getSharedPreferencesEditor(this);
                            editor.putLong("tvx-call-log-last-update-key", mLatestCallLogEvent);
                            editor.commit();
                            setVoiceMailNotificationCount(numberOfVoiceMessagesEventsAfterLatestView);
                        } else if (mSelectedTabId == ValtatixFragment.FragmentType.VOICEMESSAGES) {
                            setVoiceMailNotificationCount(0);
                            SharedPreferences.Editor editor = Utils.getSharedPreferencesEditor(this);
                            editor.putLong("tvx-voicemessages-log-last-update-key", mLatestVoiceMessagesLogEvent);
                            editor.commit();
                        } else {
                            setVoiceMailNotificationCount(numberOfVoiceMessagesEventsAfterLatestView);
                        }
                        // setRefreshed runs after the redraw on both fragments, whichever path
                        // filled them.
                        if (callLogFragmentInitialized) {
                            mCallLogFragment.getListAdapter().notifyDataSetChanged();
                            mCallLogFragment.setRefreshed();
                        }
                        if (voicemailFragmentInitialized) {
                            mVoiceMessagesFragment.getListAdapter().notifyDataSetChanged();
                            mVoiceMessagesFragment.setRefreshed();
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws the action bar. With an active profile it shows the avatar, fetched or a default icon,
     * and, only while online, the live profile, state and operator note. Without a profile it
     * shows the extension title, or a no-name text, with its state icon. A null extension leaves
     * the bar unchanged.
     */
    private void updateLoggedInUserStatus(ExtensionDTO extension) {
        TextView statusText = (TextView) findViewById(R.id.top_text);
        ImageView statusImage = (ImageView) findViewById(R.id.action_bar_iconstatus);
        Button toggleCallButton = (Button) findViewById(R.id.toggle_call_button);
        TextView operatorNoteText = (TextView) findViewById(R.id.bottom_text);
        if ((extension != null) && (extension.getActiveProfile() != null)) {
            LOG.debug("Updating logged in users status to: " + extension.getActiveProfile().getDescription());
            ImageView imageView = (ImageView) findViewById(R.id.actionbar_image);
            if ((extension != null) && (extension.getContact() != null)
                    && (extension.getContact().getAvatarResource() != null)) {
                ImageHelperUtils.fetchImageAsync(
                        imageView,
                        this,
                        extension.getContact().getKey(),
                        mServices.getDataService(),
                        true,
                        extension.getContact().getLastUpdate(), false);
            } else {
                Drawable drawable = ImageHelperUtils.getDrawableInColor(this, R.drawable.ic_account_circle_white_48dp, getResources().getColor(R.color.white_50));
                imageView.setImageDrawable(drawable);
            }
            // Stays false when no data service is bound, so nothing live is drawn then.
            boolean online = false;
            if ((mServices != null) && (mServices.getDataService() != null)) {
                long lastSuccess = mServices.getDataService().getLastSuccessfulRequest();
                if (System.currentTimeMillis() - lastSuccess < ONLINE_TOLERANCE) {
                    online = true;
                } else {
                    online = false;
                }
            }
            // Offline, the status and note views keep whatever they showed before; only the avatar
            // was updated.
            if (online) {
                ProfileDTO liveProfile = extension.getActiveProfile();
                ExtensionDTO.ExtensionState liveState = extension.getState();
                operatorNoteText.setText("");
                if (liveProfile != null) {
                    ValtatixListHelper.setLiveInfo(
                            this,
                            liveProfile,
                            liveState,
                            statusText,
                            toggleCallButton, statusImage,
                            (mServices.getDataService().getCache().getSIPInfo() != null));
                    statusText.setVisibility(View.VISIBLE);
                    if (liveProfile.getOperatorNote() != null && (liveProfile.getOperatorNote().length() > 0)) {
                        operatorNoteText.setText("" + liveProfile.getOperatorNote());
                        operatorNoteText.setVisibility(View.VISIBLE);
                    } else {
                        operatorNoteText.setText("");
                        operatorNoteText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (extension != null) {
            // An empty or missing title falls back to the no-name string.
            String name = ContactHelper.getExtensionTitle(extension);

            if (name == null || name.isEmpty()) {
                name = getString(R.string.no_name);
            }
            if (extension.getState() != null) {
                ValtatixListHelper.setStatusBarLiveState(extension.getState(),
                        null,
                        statusImage,
                        extension.getSipInfo() != null);
            }
            statusText.setText(name);
            operatorNoteText.setVisibility(View.GONE);
            statusText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws the action bar and the log lists from the cached logged-in extension; the session
     * argument is not read.
     */
    public synchronized void updateSession(String requestTag, SessionDTO session) {
        ExtensionDTO ext = mServices.getDataService().getCache().getLoggedInExtension();
        if (ext != null) {
            updateLoggedInUserStatus(ext);
            updateExtension(requestTag, ext);
        }
    }

    /**
     * Only redraws the colleague list; the refers argument is not read, and the adapter keeps the
     * rows it already holds.
     */
    private synchronized void updateRefers(String requestTag, List<ReferDTO> refers) {
        ValtatixExpandableFragment mValtatixMainFragment = getMainFragment();
        if (mValtatixMainFragment != null) {
            mValtatixMainFragment.getExpandableListAdapter().notifyDataSetChanged();
            mValtatixMainFragment.setRefreshed();
        }
    }

    /**
     * A live extensions or live directory result marks the screen started and online and redraws
     * the action bar. Any result, with any tag, redraws the colleague list.
     */
    public synchronized void updateExtensions(String requestTag, List<ExtensionDTO> extensions) {
        if ((extensions != null) && (requestTag != null) && ((requestTag.equals(FETCH_EXTENSIONS_LIVE)) || (requestTag.equals(FETCH_DIRECTORY_LIVE)))) {
            updateLoggedInUserStatus(mServices.getDataService().getCache().getLoggedInExtension());
            started = true;
            updateOfflineStatus(false);
        }
        ValtatixExpandableFragment mValtatixMainFragment = getMainFragment();
        if (mValtatixMainFragment != null) {
            mValtatixMainFragment.getExpandableListAdapter().notifyDataSetChanged();
            mValtatixMainFragment.setRefreshed();
        }
    }


    /**
     * A live directory result marks the screen online. Then, if the colleague list exists, a
     * change in any list size since the last build, or an empty list, rebuilds the whole tab from
     * cache; otherwise rows are only redrawn. For example, 40 extensions before and 41 now forces
     * a rebuild, while new states with equal sizes only redraw.
     */
    public void updateDirectory(String requestTag, DirectoryDTO directory) {
        if (directory == null) {
            LOG.debug("UpdateDirectory directory was null");
        } else {
            if ((requestTag != null) && requestTag.equalsIgnoreCase(FETCH_DIRECTORY_LIVE)) {
                started = true;
                updateOfflineStatus(false);
            }

            ValtatixExpandableFragment mValtatixMainFragment = getMainFragment();
            if ((mValtatixMainFragment != null) && (mValtatixMainFragment.getExpandableListAdapter() != null)) {
                updateLoggedInUserStatus(mServices.getDataService().getCache().getLoggedInExtension());
                // A directory that carries only shared voicemails skips both the rebuild and the
                // redraw; only setRefreshed runs.
                if ((directory.getExtensions() != null)
                        || (directory.getQueues() != null)
                        || (directory.getRefers() != null)
                        || (directory.getConferences() != null)) {
                    boolean update = false;

                    if (directory.getExtensions() != null) {
                        // The checks stop at the first list whose size changed; later lists are
                        // not compared.
                        update = directory.getExtensions().size() != mLastNumberOfExtensions;
                        LOG.debug("Update in updateDirectory getExtensions changed " + update);
                    }
                    if (!update) {
                        if (directory.getRefers() != null) {
                            update = directory.getRefers().size() != mLastNumberOfRefers;
                            LOG.debug("Update in updateDirectory getRefers changed " + update);
                        }
                    }
                    if (!update) {
                        if (directory.getQueues() != null) {
                            update = directory.getQueues().size() != mLastNumberOfQueues;
                            LOG.debug("Update in updateDirectory getQueues changed " + update);
                        }
                    }

                    if (!update) {
                        if (directory.getVoicemails() != null) {
                            update = directory.getVoicemails().size() != mLastNumberOfVoicemails;
                            LOG.debug("Update in updateDirectory getVoicemails changed " + update);
                        }
                    }

                    if (!update) {
                        if (directory.getConferences() != null) {
                            update = directory.getConferences().size() != mLastNumberOfConferences;
                            LOG.debug("Update in updateDirectory getConferences changed " + update);
                        }
                    }

                    // With no groups yet, a redraw would show nothing, so an empty adapter always
                    // takes the rebuild path.
                    if (mValtatixMainFragment.getExpandableListAdapter().getAllGroupCount() > 0 && !update) {
                        mValtatixMainFragment.getExpandableListAdapter().notifyDataSetChanged();
                        // Refresh extension states shown in call log & voicemail as well
                        updateExtensionStatesOnCallLogAndVoicemailFragments();
                    } else {
                        LOG.debug("Update in updateDirectory getGroupCount <= 0 or update " + update + " groupCount: " + mValtatixMainFragment.getExpandableListAdapter().getAllGroupCount());
                        updateMainContent(requestTag);
                    }
                }
                mValtatixMainFragment.setRefreshed();
            }
        }
    }

    /**
     * Sums unread messages over all sessions for the chat badge. For example, sessions with 2, 0
     * and 3 unread give a badge of 5. With chat off, neither the list nor the badge is touched.
     */
    protected void updateChatSessions(String requestTag, List<ChatSessionDTO> chatSessions) {
        if (chatSessions != null) {
            int numberOfUnreadMessages = 0;
            for (ChatSessionDTO chatSession : chatSessions) {
                numberOfUnreadMessages += chatSession.getNumberOfUnreadMessages();
            }
            if (hasChat) {
                ChatSessionsListFragment mChatFragment = (ChatSessionsListFragment) fragmentPageAdapter.getRegisteredFragment(ValtatixFragment.FragmentType.CHAT.ordinal());
                if (mChatFragment != null) {
                    mChatFragment.setRefreshed();
                    mChatFragment.addChatSessions(chatSessions);
                }
                setChatNotificationCount(numberOfUnreadMessages);
            }
        }
    }


    /**
     * Only redraws the colleague list; the queues argument is not read.
     */
    public synchronized void updateQueues(String requestTag, List<QueueDTO> queues) {
        ValtatixExpandableFragment mValtatixMainFragment = getMainFragment();
        if (mValtatixMainFragment != null) {
            mValtatixMainFragment.getExpandableListAdapter().notifyDataSetChanged();
            mValtatixMainFragment.setRefreshed();
        }
    }

    /**
     * Runs when cached start-up data has loaded. It sets the chat badge from cached sessions and
     * redraws the user's status. If the colleague fragment exists, it builds the tab from cache
     * and then asks for the live directory and the user's extension with profiles. A missing
     * cached directory or session at that point logs the user out.
     */
    public void startUp(String tag) {
        SessionDTO session = mServices.getDataService().getCache().getSession();
        DirectoryDTO directory = mServices.getDataService().getCache().getDirectory();
        List<ContactDTO> contacts = mServices.getDataService().getCache().getContacts();
        List<ChatSessionDTO> chatSessions = mServices.getDataService().getCache().getChatSessions();

        if (chatSessions != null) {
            int numberOfUnreadMessages = 0;
            for (ChatSessionDTO chatSession : chatSessions) {
                numberOfUnreadMessages += chatSession.getNumberOfUnreadMessages();
            }
            setChatNotificationCount(numberOfUnreadMessages);
        }
        updateSession(tag, session);
        ValtatixExpandableFragment mValtatixMainFragment = getMainFragment();
        if (mValtatixMainFragment != null) {
            // The logout below is reached only when the colleague fragment exists; without it,
            // startUp ends after the status redraw.
            if (directory != null && session != null) {
                long lastSuccess = mServices.getDataService().getLastSuccessfulRequest();
                boolean online = System.currentTimeMillis() - lastSuccess < ONLINE_TOLERANCE;

                updateMainTab(tag,
                        directory.getExtensions(),
                        directory.getRefers(),
                        directory.getQueues(),
                        directory.getVoicemails(),
                        contacts,
                        directory.getConferences(),
                        online);

                updateExtension(FETCH_LOG_TAG,
                        mServices.getDataService().getCache().getLoggedInExtension());
                // Live directory answers carry FETCH_DIRECTORY_LIVE, which updateDirectory uses to
                // mark the screen online.
                RequestSettings requestSettings =
                        new RequestSettings(InternalApiDataService.CacheType.DIRECTORY,
                                false,
                                new RequestConfig(RequestConfig.RequestParam.LIVE),
                                FETCH_DIRECTORY_LIVE,
                                false);
                requestSettings.setUpdate(true);
                mServices.getDataService().requestOnThreadPool(requestSettings);


                // Profiles are requested only when a logged-in key is cached; the tag is shared
                // with the profile loading in initActionBar.
                if (mServices.getDataService().getCache().getLoggedInKey() != null) {
                    RequestSettings reqType = new RequestSettings(
                            InternalApiDataService.CacheType.EXTENSION,
                            false,
                            new RequestConfig(
                                    RequestConfig.RequestParam.ALL,
                                    RequestConfig.RequestParam.LIVE),
                            "PROFILES...",
                            false);

                    reqType.setKey(mServices.getDataService().getCache().getLoggedInKey());
                    mServices.getDataService().requestOnThreadPool(reqType);
                }
            } else {
                // No cached directory or session after start-up counts as not logged in.
                logout(true);
            }
        }
    }


    /**
     * Rebuilds the colleague tab from the cached directory and contacts. It does nothing until
     * services are bound and a directory is cached.
     */
    public synchronized void updateMainContent(String tag) {
        if (mServices != null && mServices.hasBoundServices()) {

            DirectoryDTO directory = mServices.getDataService().getCache().getDirectory();
            List<ContactDTO> contacts = mServices.getDataService().getCache().getContacts();

            LOG.debug("Update main content, directory: " + (directory != null));
            if (directory != null) {
                boolean started = this.started;
                long lastSuccess = mServices.getDataService().getLastSuccessfulRequest();
                boolean online;

                if ((System.currentTimeMillis() - lastSuccess) < ONLINE_TOLERANCE) {
                    online = true;
                } else {
                    online = false;
                }

                updateMainTab(tag,
                        directory.getExtensions(),
                        directory.getRefers(),
                        directory.getQueues(),
                        directory.getVoicemails(),
                        contacts,
                        directory.getConferences(),
                        online);
            }

        }
    }

    /**
     * Clears and refills the colleague list. With grouping on, the order is the PBX group, the
     * user's own department, shared voicemails, the other departments in alphabetical order, then
     * external contacts. With grouping off, PBX and shared voicemails come first and all
     * colleagues share one group. Any group whose title appears between asterisks in the hidden
     * groups preference is made invisible.
     */
    private synchronized void updateMainTab(String requestTag,
                                            List<ExtensionDTO> extensions,
                                            List<ReferDTO> refers,
                                            List<QueueDTO> queues,
                                            List<VoicemailDTO> voicemails,
                                            List<ContactDTO> contacts,
                                            List<ConferenceDTO> conferences,
                                            boolean live) {


        int sortMode;
        int groupPosition = 0;
        // Read on every rebuild, so preference changes apply on the next update. A hidden groups
        // value looks like *Sales**Support*.
        String sortOrder = Utils.getPreferenceString(this, "tvx-sort-order", "Unsorted");
        boolean groupColleagues = Utils.getPreferenceBoolean(this, "tvx-group-colleagues", true);
        String groupsToHide = Utils.getPreferenceString(this, "tvx-hidden-groups", "");
        LOG.debug("GroupsToHide", "Current groups to hide: " + groupsToHide);
        ValtatixExpandableFragment mValtatixMainFragment = getMainFragment();

        if ((mValtatixMainFragment != null) && ((mValtatixMainFragment.getExpandableListAdapter()) != null)) {

            // Invalidating before clear lets the list drop its rows before the adapter empties.
            mValtatixMainFragment.getExpandableListAdapter().notifyDataSetInvalidated();
            mValtatixMainFragment.getExpandableListAdapter().clear();
            updateExtensionStatesOnCallLogAndVoicemailFragments();


            // Add PBX numbers group
            ListableGroup pbxGroup = new ListableGroup(this.getApplicationContext().getString(R.string.title_pbx), ListableGroup.ListableGroupType.PBX);
            LinkedList<Listable<?>> pbxs = new LinkedList<Listable<?>>();

            // Each list's size is stored for updateDirectory's change check; a null list leaves
            // the old size.
            if (refers != null) {
                mLastNumberOfRefers = refers.size();
                for (ReferDTO refer : refers) {
                    // When not live, profile and state are set to null on the passed objects, so
                    // these rows show no presence while offline.
                    if (!live) {
                        refer.setActiveProfile(null);
                        refer.setReferState(null);
                    }
                    Listable.ReferListable referListable = new Listable.ReferListable(refer);
                    pbxs.add(referListable);
                }
            }
            if (queues != null) {
                mLastNumberOfQueues = queues.size();
                for (QueueDTO queue : queues) {
                    if (!live) {
                        queue.setActiveProfile(null);
                        queue.setQueueState(null);
                    }
                    Listable.QueueListable queueListable = new Listable.QueueListable(queue);
                    pbxs.add(queueListable);
                }
            }
            // An empty conference list keeps the previous stored count, unlike the refers and
            // queues above.
            if ((conferences != null) && (conferences.size() > 0)) {
                mLastNumberOfConferences = conferences.size();
                LOG.info("Conference, Number of userconferences: " + mLastNumberOfConferences);
                for (ConferenceDTO conference : conferences) {
                    LOG.info("Conference, Userconferences key: " + conference.getKey().toString());
                    if (!live) {
                        conference.setState(null);
                    }
                    Listable.ConferenceListable conferenceListable = new Listable.ConferenceListable(conference);
                    pbxs.add(conferenceListable);
                }
            }
            // groupPos counts up as groups are placed; each setPosition fixes that group's order
            // in the list.
            int groupPos = groupPosition;
            // Matching includes the asterisks, so with a hidden value of *PBX*, a group titled PBX
            // is hidden while one titled PB is not.
            pbxGroup.setVisible(!groupsToHide.contains("*" + pbxGroup.getTitle().toString() + "*"));
            if (!groupColleagues) {
                pbxGroup.setPosition(groupPos++);
                for (Listable<?> pbx : pbxs) {
                    mValtatixMainFragment.getExpandableListAdapter().addListable(pbxGroup, pbx);
                }
            }


            // Add shared voicemails group
            if (!groupColleagues) {
                // Without grouping, shared voicemails come straight after the PBX group.
                if ((voicemails != null) && (voicemails.size() > 0)) {
                    mLastNumberOfVoicemails = voicemails.size();
                    ListableGroup sharedVMGroup = new ListableGroup(this.getApplicationContext().getString(R.string.title_shared_vm), ListableGroup.ListableGroupType.SHARED_VOICEMAIL);
                    sharedVMGroup.setPosition(groupPos++);
                    for (VoicemailDTO voiceMail : voicemails) {
                        mValtatixMainFragment.getExpandableListAdapter().addListable(sharedVMGroup, new Listable.VoicemailListable(voiceMail));
                    }
                }
            }

            //Add extensions group
            ListableGroup extensionsGroup = new ListableGroup(
                    this.getApplicationContext().getString(R.string.extensions_group_colleagues),
                    ListableGroup.ListableGroupType.EXTENSION);

            // The TreeMap orders departments alphabetically by title; the HashMap holds each
            // group's extensions in arrival order.
            Map<String, ListableGroup> extensionsGrouped = new TreeMap<String, ListableGroup>();
            Map<ListableGroup, List<ExtensionDTO>> groupedExtension = new HashMap<ListableGroup, List<ExtensionDTO>>();

            ExtensionDTO loggedInExtension;
            // The loop below walks this copy, so the caller's list is not changed in size.
            List<ExtensionDTO> copiedExtensionList = new ArrayList<>();

            if (extensions != null) {
                mLastNumberOfExtensions = extensions.size();
                copiedExtensionList.addAll(extensions);
            }


            // Without a logged-in extension, no colleagues or contacts are added; only the groups
            // placed above remain.
            loggedInExtension = mServices.getDataService().getCache().getLoggedInExtension();

            if (loggedInExtension != null) {
                int loggedInExtensionId = loggedInExtension.getKey().getId().intValue();

                // If any extension has a department, colleagues without one go into a group named
                // with the "other" string. If none has one, everyone lands in one group named with
                // the colleagues string.
                String groupOtherName = getString(R.string.extensions_group_colleagues);
                if (extensions != null) {
                    for (ExtensionDTO extension : extensions) {
                        if (extension.getContact() != null) {
                            String department = extension.getContact().getDepartment();
                            if (department != null && !department.isEmpty()) {
                                groupOtherName = getString(R.string.extensions_group_other);
                                break;
                            }
                        }
                    }
                }
                // name is the title of the user's own department group, used below to place it
                // first. It stays null when the user has no contact.
                String name = null;
                if (loggedInExtension != null) {
                    if (loggedInExtension.getContact() != null) {
                        name = loggedInExtension.getContact().getDepartment();
                        if (name == null || name.isEmpty()) {
                            name = groupOtherName;
                        }
                    }
                }

                // Compares ids so the user's own extension is left out. Extensions without a
                // contact are only logged.
                for (ExtensionDTO extension : copiedExtensionList) {

                    if (!live) {
                        extension.setActiveProfile(null);
                        extension.setState(null);
                    }
                    // Skip my own extension

                    if (extension.getKey().getId().intValue() != loggedInExtensionId) {
                        if (extension.getContact() != null) {

                            if (!groupColleagues) {
                                Listable.ExtensionListable extensionListable = new Listable.ExtensionListable(extension);
                                extensionsGroup.setPosition(groupPos++);
                                mValtatixMainFragment.getExpandableListAdapter().addListable(extensionsGroup, extensionListable);

                            } else {

                                String department = extension.getContact().getDepartment();
                                if (department == null || department.isEmpty()) {
                                    department = groupOtherName;
                                }

                                // Group titles equal the department string, so containsKey, get
                                // and put all use the same key.
                                if (extensionsGrouped.containsKey(department)) {
                                    ListableGroup group = extensionsGrouped.get(department);
                                    groupedExtension.get(group).add(extension);
                                } else {
                                    ListableGroup group = new ListableGroup(department, ListableGroup.ListableGroupType.EXTENSION);
                                    group.setVisible(!groupsToHide.contains("*" + department + "*"));
                                    extensionsGrouped.put(group.getTitle().toString(), group);
                                    List<ExtensionDTO> extens = new LinkedList<ExtensionDTO>();
                                    extens.add(extension);
                                    groupedExtension.put(group, extens);
                                }
                            }
                        } else {
                            LOG.debug("Updated main tab with extension without contact");
                        }
                    }
                }

                // In grouping mode the PBX group is placed only now, after colleagues were
                // collected, and it still takes the first position.
                if (groupColleagues) {

                    pbxGroup.setPosition(groupPos++);
                    for (Listable pbx : pbxs) {
                        mValtatixMainFragment.getExpandableListAdapter().addListable(pbxGroup, pbx);
                    }

                    // The logged in user's own department comes first
                    if ((loggedInExtension != null) && (loggedInExtension.getContact() != null) && (extensionsGrouped.containsKey(name))) {

                        // Removing the user's group from both maps keeps it out of the loop over
                        // the remaining departments.
                        ListableGroup myGroup = extensionsGrouped.remove(name);
                        myGroup.setPosition(groupPos++);
                        for (ExtensionDTO extension : groupedExtension.remove(myGroup)) {
                            Listable.ExtensionListable extensionListable = new Listable.ExtensionListable(extension);
                            mValtatixMainFragment.getExpandableListAdapter().addListable(myGroup, extensionListable);

                        }
                    }
                    // Add shared voicemails group
                    if ((voicemails != null) && (voicemails.size() > 0)) {
                        mLastNumberOfVoicemails = voicemails.size();
                        ListableGroup sharedVMGroup = new ListableGroup(this.getApplicationContext().getString(R.string.title_shared_vm), ListableGroup.ListableGroupType.SHARED_VOICEMAIL);
                        sharedVMGroup.setPosition(groupPos++);
                        for (VoicemailDTO voiceMail : voicemails) {
                            mValtatixMainFragment.getExpandableListAdapter().addListable(sharedVMGroup, new Listable.VoicemailListable(voiceMail));
                        }
                        sharedVMGroup.setVisible(!groupsToHide.contains("*" + sharedVMGroup.getTitle().toString() + "*"));
                    }
                    // values() follows TreeMap key order, so the remaining departments come out
                    // alphabetically.
                    for (ListableGroup lg : extensionsGrouped.values()) {
                        lg.setPosition(groupPos++);
                        for (ExtensionDTO extension : groupedExtension.get(lg)) {

                            Listable.ExtensionListable extensionListable = new Listable.ExtensionListable(extension);
                            mValtatixMainFragment.getExpandableListAdapter().addListable(lg, extensionListable);
                        }

                    }
                }
                // "extension" sorts contacts by number and "lastname" by last name; anything else,
                // including the default Unsorted, sorts by first name.
                if (sortOrder.equals("extension")) {
                    sortMode = Comparators.SortMode.CONTACT_NUMBER.ordinal();
                } else if (sortOrder.equals("lastname")) {
                    sortMode = Comparators.SortMode.CONTACT_LASTNAME.ordinal();
                } else {
                    sortMode = Comparators.SortMode.CONTACT_FIRSTNAME.ordinal();
                }


                // External contacts are shown unless the preference turns them off. The list is
                // sorted in place, and each rebuild sorts it again.
                boolean showExternalContacts = Utils.getSharedPreferences(this).getBoolean("tvx-show-external-contacts", true);
                if (contacts != null && showExternalContacts) {
                    contactGroup.setPosition(groupPos++);
                    if (sortMode == Comparators.SortMode.CONTACT_NUMBER.ordinal()) {
                        Collections.sort(contacts, Comparators.SortMode.CONTACT_NUMBER.getComparator());
                    } else if (sortMode == Comparators.SortMode.CONTACT_LASTNAME.ordinal()) {
                        Collections.sort(contacts, Comparators.SortMode.CONTACT_LASTNAME.getComparator());
                    } else {
                        Collections.sort(contacts, Comparators.SortMode.CONTACT_FIRSTNAME.getComparator());
                    }
                    for (ContactDTO contact : contacts) {
                        // Bound contacts are skipped here.
                        if ((contact != null) && (contact.getType() != ContactDTO.ContactDTOType.bound)) {
                            Listable.ContactListable contactListable = new Listable.ContactListable(contact);
                            mValtatixMainFragment.getExpandableListAdapter().addListable(contactGroup, contactListable);
                        }
                    }
                }

                // The adapter sort gets the raw preference string. The search filter is reapplied
                // last, after all rows exist.
                mValtatixMainFragment.getExpandableListAdapter().sort(sortOrder);

                mValtatixMainFragment.setRefreshed();
                mValtatixMainFragment.getExpandableListAdapter().notifyDataSetChanged();
                mValtatixMainFragment.expandAll();
                mValtatixMainFragment.refreshSearch();
                LOG.debug("updateMainTab", groupColleagues + " end: " + System.currentTimeMillis());
            }
        }

    }

    /**
     * Two-item dialog. Item 0 adds the presence notification, or removes it when one is already
     * set; item 1 calls anyway. A null flag, which the lookup returns on failure, counts as not
     * set.
     */
    public void showNotifyMeWhenAvailableOption(final ExtensionDTO extension, final Boolean alreadyHasNotifyMeSet) {

        String[] titles = new String[2];
        // The first item's label follows the current state, so the dialog offers removal only when
        // a notification exists.
        titles[0] = ((alreadyHasNotifyMeSet != null && alreadyHasNotifyMeSet) ? getString(R.string.notify_me_when_available_remove) : getString(R.string.notify_me_when_available));
        titles[1] = getString(R.string.call_anyway);
        Log.e("Titles", titles[0] + " " + titles[1]);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(ContactHelper.getExtensionTitle(extension))
                .setItems(titles, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Recomputed from the same flag that chose the label, so the tapped item
                        // and its action agree.
                        boolean show = (alreadyHasNotifyMeSet != null && alreadyHasNotifyMeSet);
                        if (which == 0) {
                            if (show) {
                                removeNotificationWhenAvailable(extension);
                            } else {
                                requestNotificationWhenAvailable(extension);
                            }
                        } else {
                            prepareCall(extension.getContact());
                        }
                        dialog.dismiss();
                    }
                });
        Dialog notifyWhenAvailableDialog = builder.create();
        notifyWhenAvailableDialog.show();
    }

    /**
     * Picks a number to call. For bound contacts, the fixed number comes first, then the mobile.
     * Other contacts with both numbers get a choice dialog. Otherwise the fixed number is used,
     * then the mobile. A contact with neither number does nothing.
     */
    public void prepareCall(ContactDTO contact) {

        if ((contact.getFixed() != null) && !TextUtils.isEmpty(contact.getFixed().getNumber())
                && (contact.getType() == ContactDTO.ContactDTOType.bound)) {
            ContactHelper.performCall(this, mServices, contact.getFixed().getNumber(), Utils.getHasActiveCall(mServices));
        } else if ((contact.getMobile() != null) && (contact.getMobile().getNumber() != null)
                && (contact.getType() == ContactDTO.ContactDTOType.bound)) {
            ContactHelper.performCall(this, mServices, contact.getMobile().getNumber(), Utils.getHasActiveCall(mServices));
        } else if ((contact.getFixed() != null) && !TextUtils.isEmpty(contact.getFixed().getNumber()) &&
                (contact.getMobile() != null) && !TextUtils.isEmpty(contact.getMobile().getNumber())
                && (contact.getType() != ContactDTO.ContactDTOType.bound)) {
            // Display titles show both numbers formatted with the app's country code; the raw
            // numbers are what get called.
            showCallOptionDialog(
                    new String[]{contact.getFixed().getNumber(), contact.getMobile().getNumber()},
                    new String[]{getString(R.string.fixed_number) + ": "
                            + ContactHelper.getDisplayNumberFromNumberDTO(contact.getFixed(), Utils.countryCode),
                            getString(R.string.mobile_number) + ": "
                                    + ContactHelper.getDisplayNumberFromNumberDTO(contact.getMobile(), Utils.countryCode)});
        } else if ((contact.getFixed() != null) && !TextUtils.isEmpty(contact.getFixed().getNumber())
                && (contact.getType() != ContactDTO.ContactDTOType.bound)) {
            ContactHelper.performCall(this, mServices, contact.getFixed().getNumber(), Utils.getHasActiveCall(mServices));
        } else if ((contact.getMobile() != null) && !TextUtils.isEmpty(contact.getMobile().getNumber())
                && (contact.getType() != ContactDTO.ContactDTOType.bound)) {
            ContactHelper.performCall(this, mServices, contact.getMobile().getNumber(), Utils.getHasActiveCall(mServices));
        }

    }

    /**
     * Finds the colleague's extension by contact key, or by the contact's numbers when the key is
     * missing. A known state other than AVAILABLE triggers a background check of whether a
     * presence notification is already set, and then the notify dialog. A missing state or an
     * AVAILABLE state calls at once.
     */
    public void call(final ContactDTO contact) {
        if (contact != null) {
            final ExtensionDTO extension;
            Boolean optionNotifyWhenAvailable = false;
            if (mServices != null && mServices.getDataService() != null) {
                if (contact.getKey() != null) {
                    extension = mServices.getDataService().getCache().getExtensionFromContactKey(contact.getKey());
                } else {
                    extension = mServices.getDataService().getCache().getExtensionFromTelephoneNumber(contact.getFixed(), contact.getMobile());
                }
                if (extension != null && extension.getState() != null) {
                    optionNotifyWhenAvailable = !extension.getState().equals(ExtensionDTO.ExtensionState.AVAILABLE);
                }
            } else {
                extension = null;
            }

            // Without bound services, extension is null and the call proceeds directly.
            if (optionNotifyWhenAvailable) {
                final ExtensionDTO dto = extension;
                new AsyncTask<ExtensionDTO, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(ExtensionDTO... extension) {
                        try {
                            // Returns whether a presence notification exists for this colleague;
                            // any exception leaves null for the dialog.
                            if (mServices != null && mServices.getDataService() != null && extension[0] != null && extension.length > 0) {
                                return mServices.getDataService().hasPresenceNotificationForExtension(mServices.getDataService().getCache().getLoggedInKey(), extension[0].getKey());
                            }
                        } catch (Exception e) {
                            LOG.error("Failed getting presence notification list.");
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        showNotifyMeWhenAvailableOption(dto, result);
                    }
                }.execute(extension);
            } else {
                prepareCall(contact);
            }
        }
    }

    /**
     * Titles and numbers are parallel arrays, and the tapped index picks the number. The title
     * changes when a call is already active.
     */
    private void showCallOptionDialog(final String[] telephoneNumbers, String[] titles) {
        if (telephoneNumbers != null && titles != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(Utils.getHasActiveCall(mServices) ? R.string.call_transfer_attended_title : R.string.pick_telephone_number)
                    .setItems(titles, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ContactHelper.performCall(MainActivity.this, mServices, telephoneNumbers[which], Utils.getHasActiveCall(mServices));
                            dialog.dismiss();
                        }
                    });
            Dialog contactDialog = builder.create();
            contactDialog.show();
        }
    }

    /**
     * Creates the presence notification in the background and shows a success or failure toast.
     * Any exception counts as failure and is reported.
     */
    private void requestNotificationWhenAvailable(final ExtensionDTO extension) {
        if (mServices != null && mServices.getDataService() != null) {
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    try {
                        mServices.getDataService().createPresenceNotification((ExtensionEntityKey) extension.getKey());
                    } catch (Exception ex) {
                        LOG.error("Failed requestNotificationWhenAvailable", ex);
                        Crashlytics.logException(ex);
                        return false;
                    }
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    if (!result) {
                        Toast.makeText(MainActivity.this.getApplicationContext(), MainActivity.this.getString(R.string.failed_activate_presence_notification), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(MainActivity.this.getApplicationContext(), MainActivity.this.getString(R.string.activated_presence_notification), Toast.LENGTH_SHORT).show();
                    }
                }
            }.execute();
        }
    }

    /**
     * Deletes the presence notification in the background, with the same error handling and toasts
     * as the create path.
     */
    private void removeNotificationWhenAvailable(final ExtensionDTO extension) {
        if (mServices != null && mServices.getDataService() != null) {
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    try {
                        mServices.getDataService().deletePresenceNotification((ExtensionEntityKey) extension.getKey());
                    } catch (Exception ex) {
                        LOG.error("Failed requestNotificationWhenAvailable", ex);
                        Crashlytics.logException(ex);
                        return false;
                    }
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    if (!result) {
                        Toast.makeText(MainActivity.this.getApplicationContext(), MainActivity.this.getString(R.string.failed_remove_presence_notification), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(MainActivity.this.getApplicationContext(), MainActivity.this.getString(R.string.removed_presence_notification), Toast.LENGTH_SHORT).show();
                    }
                }
            }.execute();
        }
    }


    /**
     * Calls a number directly; a null object or null number does nothing.
     */
    public void call(NumberDTO number) {
        if ((number != null) && (number.getNumber() != null)) {
            ContactHelper.performCall(this, mServices, number.getNumber(), Utils.getHasActiveCall(mServices));
        }
    }

    /**
     * Any change to the positioning setting calls startLocationUpdates; other settings are ignored
     * here.
     */
    @Override
    public void settingChanged(String settingsId) {
        if ((settingsId != null) && settingsId.equalsIgnoreCase("tvx-positioning")) {
            startLocationUpdates();
        }
    }

    /**
     * Chat is offered in the info screen only for other colleagues' extensions and only when chat
     * is on. Other element types, and the user's own extension, never get chat. Both screens use
     * request code 1, which onActivityResult handles.
     */
    public void showInfo(Serializable element, int suggestedTab) {
        boolean hasChat_ = false;
        boolean isLoggedInUser = false;
        if (element instanceof ExtensionDTO) {
            if (mServices.getDataService().getCache().getLoggedInKey() != null) {
                ExtensionDTO extension = (ExtensionDTO) element;
                if (extension.getKey().getId().intValue() == mServices.getDataService().getCache().getLoggedInKey().getId().intValue()) {
                    hasChat_ = false;
                    isLoggedInUser = true;
                } else {
                    hasChat_ = hasChat;
                }
            } else {
                hasChat_ = hasChat;
            }
        } else {
            hasChat_ = false;
        }

        // Queues open their own screen and do not get the tab or chat extras.
        if (element instanceof QueueDTO) {
            Intent intent = new Intent(this, QueueInfoActivity.class);
            intent.putExtra("DATA", element);
            startActivityForResult(intent, 1);
        } else {

            Intent intent = new Intent(this, InfoActivity.class);
            intent.putExtra("DATA", element);
            intent.putExtra("TAB", suggestedTab);
            intent.putExtra("HAS_CHAT", hasChat_);
            intent.putExtra("IS_LOGGED_IN_USER", isLoggedInUser);
            startActivityForResult(intent, 1);

        }
    }

    public void showConference(ConferenceDTO conferenceDTO) {
        LOG.debug("Show Conference");
        Intent intent = new Intent(this, ConferenceActivity.class);
        intent.putExtra("DATA", conferenceDTO);
        intent.putExtra("HAS_CHAT", hasChat);
        startActivityForResult(intent, 1);
    }

    /**
     * Results with request code 1 carry what the user picked in DATA. A telephone info element, a
     * logged call, a voice message or a plain string is called. An email element opens the mail
     * client. Result code 1, Activity.RESULT_FIRST_USER, means log out. After any result, the
     * lists and chat are redrawn from cache and a refresh starts.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                Serializable dataSelected = data.getSerializableExtra("DATA");
                if (dataSelected instanceof InfoElement) {
                    InfoElement colleagueInfo = (InfoElement) dataSelected;
                    if (colleagueInfo.getType() == InfoElement.Type.TELEPHONE) {
                        call(colleagueInfo.getNumber());
                    } else if (colleagueInfo.getType() == InfoElement.Type.EMAIL) {
                        LOG.debug("Pressed email...");
                        Utils.startEmailClient(this, colleagueInfo.getValue(), null, null);
                    }
                } else if (dataSelected instanceof LoggedCallDTO) {
                    LoggedCallDTO loggedCall = (LoggedCallDTO) dataSelected;
                    call(Utils.createNumberDTO(loggedCall.getNumber(), null));
                } else if (dataSelected instanceof VoiceMessageDTO) {
                    VoiceMessageDTO voiceMessageDTO = (VoiceMessageDTO) dataSelected;
                    call(Utils.createNumberDTO(voiceMessageDTO.getNumber(), null));
                } else if (dataSelected instanceof String) {
                    String phoneNumber = (String) dataSelected;
                    call(Utils.createNumberDTO(phoneNumber, null));
                }
            } else if (resultCode == 1) {
                // Distinct from RESULT_OK, which is -1.
                logout(false);
            }
        }

        // This runs for every request code, so returning from any screen redraws the lists.
        if ((mServices != null) && mServices.hasBoundServices()) {
            updateMainContent("Resume");
            updateLogList("Resume", mServices.getDataService().getCache().getLoggedInExtension());
            if (hasChat) {
                updateChatSessions("Resume", mServices.getDataService().getCache().getChatSessions());
            }

        }
        refreshContext();
    }

    @Override
    public void filteredList() {

    }

    /**
     * Chooses the info screen and its tab for a tapped item. Logged calls and call groups resolve
     * their number first to a colleague, then to a contact on the phone, and otherwise show the
     * call itself. For a group, that is its first, newest call. Voice messages open a player
     * dialog instead.
     */
    @Override
    public void infoForItem(Serializable object) {
        if (object instanceof ExtensionDTO) {
            LOG.debug("actionItemSelected ExtensionDTO");
            ExtensionDTO extension = (ExtensionDTO) object;
            showInfo(extension, 0);
        } else if (object instanceof QueueDTO) {
            LOG.debug("actionItemSelected QueueDTO");
            QueueDTO queue = (QueueDTO) object;
            showInfo(queue, 1);
        } else if (object instanceof ReferDTO) {
            LOG.debug("actionItemSelected ReferDTO");
            ReferDTO refer = (ReferDTO) object;
            showInfo(refer, 1);
        } else if (object instanceof ContactDTO) {
            LOG.debug("actionItemSelected ContactDTO");
            ContactDTO contactInfo = (ContactDTO) object;
            if (contactInfo != null) {
                showInfo(contactInfo, 1);
            }
        } else if (object instanceof ConferenceDTO) {
            showConference((ConferenceDTO) object);
        } else if (object instanceof LoggedCallDTO) {
            LOG.debug("actionItemSelected LoggedCallDTO");
            LoggedCallDTO loggedCall = (LoggedCallDTO) object;
            NumberDTO number = null;
            if (loggedCall.getNumber() != null) {
                number = Utils.createNumberDTO(loggedCall.getNumber(), null);
            }
            ExtensionDTO extension = null;
            if (number != null) {
                extension = (mServices.getDataService().getCache().getExtensionFromTelephoneNumber(number));
            }
            if (extension != null) {
                showInfo(extension, 2);
            } else {
                ContactDTO contact = ContactHelper.getContactFromNumber(this, number);
                if (contact != null) {
                    showInfo(contact, 2);
                } else {
                    showInfo(loggedCall, 2);
                }
            }
        } else if (object instanceof LoggedCallGroup) {
            LoggedCallGroup loggedCall = (LoggedCallGroup) object;
            NumberDTO number = null;
            if (loggedCall.getNumber() != null) {
                number = Utils.createNumberDTO(loggedCall.getNumber(), null);
            }
            ExtensionDTO extension = null;
            if (number != null) {
                extension = (mServices.getDataService().getCache().getExtensionFromTelephoneNumber(number));
            }
            if (extension != null) {
                showInfo(extension, 2);
            } else {

                ContactDTO contact = ContactHelper.getContactFromNumber(this, number);
                if (contact != null) {
                    showInfo(contact, 2);
                } else {
                    showInfo((Serializable) loggedCall.getLoggedCalls().get(0), 2);
                }
            }
        } else if (object instanceof VoiceMessageDTO) {
            // Without a data service, the player is not opened; the condition is reported and a
            // toast is shown.
            if ((getDataService() != null)) {
                FragmentManager fm = getFragmentManager();
                VoiceMessageDTO voiceMessage = (VoiceMessageDTO) object;
                // A player already attached under the VoiceMailPlayer tag blocks a second one.
                if (voiceMessage != null && fm.findFragmentByTag("VoiceMailPlayer") == null) {

                    String uniqueId = voiceMessage.getUniqueId();
                    VoiceMessageControlDialog vmPlayDialog = new VoiceMessageControlDialog();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("SHARED_VM_KEY", null);
                    bundle.putSerializable("UNIQUE_ID", uniqueId);
                    vmPlayDialog.setArguments(bundle);
                    vmPlayDialog.show(fm, "VoiceMailPlayer");

                }
            } else {
                Crashlytics.logException(new IllegalStateException("Services have not been bound"));
                Toast.makeText(MainActivity.this, R.string.service_unavailable_error_msg, Toast.LENGTH_LONG).show();
            }
        } else if (object instanceof VoicemailDTO) {
            LOG.debug("VoicemailDTO Show voicemaildto");

            VoicemailDTO voiceMail = (VoicemailDTO) object;
            showInfo(voiceMail, 1);
        }
    }

    /**
     * mServices is static, so this returns the connector last assigned in onCreate, whichever
     * instance that was.
     */
    public static ServiceConnector getServices() {
        return mServices;
    }

    /**
     * Main action for a tapped item. Colleagues, queues, refers and contacts are called through
     * their contact, which may offer the notify dialog. Logs prefer their number object and fall
     * back to the raw number string. Conferences are called on their E.164 number. Shared
     * voicemails open their info screen instead.
     */
    @Override
    public void actionForItem(Serializable data) {
        if (data instanceof ExtensionDTO) {
            ExtensionDTO extension = (ExtensionDTO) data;
            call(extension.getContact());
        } else if (data instanceof QueueDTO) {
            QueueDTO queue = (QueueDTO) data;
            call(queue.getContact());
        } else if (data instanceof ReferDTO) {
            ReferDTO refer = (ReferDTO) data;
            call(refer.getContact());
        } else if (data instanceof ContactDTO) {
            ContactDTO contact = (ContactDTO) data;
            call(contact);
        } else if (data instanceof LoggedCallDTO) {
            LoggedCallDTO loggedCall = (LoggedCallDTO) data;

            // Checks for a usable number object first and falls back to the plain number string.
            if (ContactHelper.checkIfNumberDTOhasNumber(loggedCall.getTelephoneNumber())) {
                call(loggedCall.getTelephoneNumber());
            } else if ((loggedCall.getNumber() != null) && !loggedCall.getNumber().isEmpty()) {
                call(Utils.createNumberDTO(loggedCall.getNumber(), null));
            }
        } else if (data instanceof VoiceMessageDTO) {
            VoiceMessageDTO voiceMessage = (VoiceMessageDTO) data;
            if ((data != null) && (((VoiceMessageDTO) data).getNumber() != null) && !((VoiceMessageDTO) data).getNumber().isEmpty()) {
                call(Utils.createNumberDTO(voiceMessage.getNumber(), null));
            }
        } else if (data instanceof LoggedCallGroup) {
            LoggedCallGroup loggedCallGroup = (LoggedCallGroup) data;

            if (ContactHelper.checkIfNumberDTOhasNumber(loggedCallGroup.getNumberDTO())) {
                call(loggedCallGroup.getNumberDTO());
            } else if ((loggedCallGroup.getNumber() != null) && !loggedCallGroup.getNumber().isEmpty()) {
                call(Utils.createNumberDTO(loggedCallGroup.getNumber(), null));
            }
        } else if (data instanceof String) {
            call(Utils.createNumberDTO((String) data, null));
        } else if (data instanceof ConferenceDTO) {
            // The conference's E.164 form becomes the dialed number.
            call(Utils.createNumberDTO(((ConferenceDTO) data).getNumber().getE164(), null));
        } else if (data instanceof VoicemailDTO) {
            showInfo(data, 1);
        }
    }

    /**
     * Pager adapter. It creates the tab fragments by position and records the attached ones, so
     * the activity can reach a fragment without holding its own reference.
     */
    private class FragmentPageAdapter extends FragmentPagerAdapter {


        /**
         * Fragments currently attached, keyed by position.
         */
        SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

        public FragmentPageAdapter(android.support.v4.app.FragmentManager fm) {
            super(fm);
        }

        /**
         * Positions map to FragmentType ordinals. When chat is off, any position not matched above
         * gets the settings fragment, so with four pages the last one is settings.
         */
        @Override
        public Fragment getItem(int position) {

            if (position == ValtatixFragment.FragmentType.COLLEAGUES.ordinal()) {
                return ValtatixExpandableFragment.newInstance(ValtatixFragment.FragmentType.COLLEAGUES);
            } else if (position == ValtatixFragment.FragmentType.CALL_LOG.ordinal()) {
                return ValtatixListFragment.newInstance(ValtatixFragment.FragmentType.CALL_LOG);
            } else if (position == ValtatixFragment.FragmentType.VOICEMESSAGES.ordinal()) {
                return ValtatixListFragment.newInstance(ValtatixFragment.FragmentType.VOICEMESSAGES);
            } else if (position == ValtatixFragment.FragmentType.CHAT.ordinal() && hasChat) {
                return ChatSessionsListFragment.newInstance();
            } else if (position == ValtatixFragment.FragmentType.SETTINGS.ordinal() || !hasChat) {
                return SettingsFragment.newInstance();
            }
            return null;
        }

        /**
         * super.instantiateItem may return a fragment the manager restored rather than a new one
         * from getItem. Recording the result here keeps the map pointing at the live fragment.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        /**
         * Removed before the superclass detaches it, so getRegisteredFragment returns null for
         * pages no longer attached.
         */
        @Override
        public void destroyItem(ViewGroup container, int position,
                                Object object) {
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        public Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }

        /**
         * These titles are the exact strings initiateTabs matches, case-insensitively, to choose
         * each icon and badge view.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            if (position == ValtatixFragment.FragmentType.COLLEAGUES.ordinal()) {
                return "Colleagues";
            } else if (position == ValtatixFragment.FragmentType.CALL_LOG.ordinal()) {
                return "Call log";
            } else if (position == ValtatixFragment.FragmentType.VOICEMESSAGES.ordinal()) {
                return "Voicemessages";
            } else if (position == ValtatixFragment.FragmentType.CHAT.ordinal() && hasChat) {
                return "Chat";
            } else if (position == ValtatixFragment.FragmentType.SETTINGS.ordinal() || !hasChat) {
                return "Settings";
            }
            return "";
        }

        /**
         * Four fixed pages, plus one when chat is on: 4 or 5.
         */
        @Override
        public int getCount() {
            return 4 + (hasChat ? 1 : 0);
        }
    }


}
